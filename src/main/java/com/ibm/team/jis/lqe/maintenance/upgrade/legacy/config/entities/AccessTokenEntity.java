/*
 * Legacy configuration entity holding a token and a secret as two string fields on one RDF
 * resource typed AccessTokenEntity.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields.StringField;

public class AccessTokenEntity extends AbstractEntity {

    static final Resource _type = AbstractEntity.AccessTokenEntity;

    final StringField _token = new StringField(this, _type, "token");

    final StringField _secret = new StringField(this, _type, "secret");

    /**
     * parent must contain exactly one AccessTokenEntity resource, or the superclass lookup throws
     * IllegalStateException.
     */
    public AccessTokenEntity(Model parent) {
        super(_type, parent);
    }

    /**
     * Starts a new in-memory model holding a fresh resource typed AccessTokenEntity.
     */
    public AccessTokenEntity() {
        super(_type);
    }

    public String getToken() {
        return _token.get();
    }

    public void setToken(String string) {
        _token.set(string);
    }

    public String getSecret() {
        return _secret.get();
    }

    public void setSecret(String string) {
        _secret.set(string);
    }
}
