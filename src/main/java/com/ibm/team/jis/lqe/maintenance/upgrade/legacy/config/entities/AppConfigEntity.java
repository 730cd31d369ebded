/*
 * Legacy application configuration entity with two string maps, general properties and retry
 * parameters, plus a set of skippable error type ids. Each is held by a field object bound to this
 * resource.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields.StringMapField;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields.StringSetField;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AppConfigEntity extends AbstractEntity {

    static final Resource _type = AbstractEntity.AppConfigEntity;

    final StringMapField _props = new StringMapField(this, _type, "props");

    final StringMapField _retryParams = new StringMapField(this, _type, "retryParams");

    final StringSetField _skippableErrorTypes = new StringSetField(this, _type, "skippableErrorTypes");

    /**
     * parent must contain exactly one AppConfigEntity resource, or the superclass lookup throws
     * IllegalStateException.
     */
    public AppConfigEntity(Model parent) {
        super(_type, parent);
    }

    public AppConfigEntity() {
        super(_type);
    }

    public Map<String, String> getProperties() {
        return _props.get();
    }

    public void setProperties(Map<String, String> map) {
        _props.set(map);
    }

    public String[] getSkippableErrorTypes() {
        return _skippableErrorTypes.get().toArray(new String[0]);
    }

    public boolean isSkippable(String id) {
        return _skippableErrorTypes.get().contains(id);
    }

    /**
     * Copies the array into a HashSet before storing it, so duplicates collapse: {"a", "b", "a"}
     * is stored as two ids. values must not be null, since the loop iterates it directly.
     */
    public void setSkippableErrorTypes(String[] values) {
        Set<String> setValues = new HashSet<String>();
        for (String value : values) {
            setValues.add(value);
        }
        _skippableErrorTypes.set(setValues);
    }

    public void setRetryParams(Map<String, String> params) {
        _retryParams.set(params);
    }

    public Map<String, String> getRetryParams() {
        return _retryParams.get();
    }
}
