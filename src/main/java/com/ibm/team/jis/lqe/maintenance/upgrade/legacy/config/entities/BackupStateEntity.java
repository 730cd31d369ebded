/*
 * Legacy record of a backup in progress: running and preparing flags, the last backup location,
 * and the last start time as a long. These are stored through field objects on one RDF resource
 * typed BackupStateEntity.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields.BooleanField;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields.LongField;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields.StringField;

/**
 * Representation of backups running.
 *
 */
public class BackupStateEntity extends AbstractEntity {

    static final Resource type = AbstractEntity.BackupStateEntity;

    /**
     * model must contain exactly one BackupStateEntity resource, or the superclass lookup throws
     * IllegalStateException.
     */
    public BackupStateEntity(Model model) {
        super(type, model);
    }

    public BackupStateEntity() {
        super(type);
    }

    /**
     * Although declared after the constructors, these initializers run right after the super call,
     * so every field exists before either constructor returns.
     */
    private final BooleanField isRunning = new BooleanField(this, type, "isRunning");

    private final BooleanField isPreparing = new BooleanField(this, type, "isPreparing");

    private final StringField location = new StringField(this, type, "location");

    private final LongField startTime = new LongField(this, type, "startTime");

    public boolean isRunning() {
        return isRunning.get();
    }

    public boolean isPreparing() {
        return isPreparing.get();
    }

    /**
     * The parameter is named waiting, but it sets the preparing flag.
     */
    public void setPreparing(boolean waiting) {
        this.isPreparing.set(waiting);
    }

    public void setRunning(boolean isRunning) {
        this.isRunning.set(isRunning);
    }

    public long getLastStartTime() {
        return this.startTime.get();
    }

    public void setLastStartTime(long time) {
        this.startTime.set(time);
    }

    public String getLastLocation() {
        return this.location.get();
    }

    public void setLastLocation(String location) {
        this.location.set(location);
    }
}
