/*
 * Legacy backup schedule configuration. It covers directory paths and compression flags for
 * scheduled and on-demand backups, an enabled flag, one flag per weekday, a status string, and an
 * hour and minute, each stored through a typed field object bound to this RDF resource. Getters
 * return boxed Boolean and Integer values from the fields. The boolean setters take primitives,
 * while the hour and minute setters take Integer.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields.BooleanField;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields.IntegerField;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields.StringField;

public class BackupConfigEntity extends AbstractEntity {

    private static final Resource _type = AbstractEntity.BackupConfigEntity;

    /**
     * This field and two others are assigned in each constructor rather than at their declaration.
     * Because they are final, any new constructor must assign them too, or the class will not
     * compile.
     */
    private final StringField backupDirectoryPath;

    private final StringField backupNowDirectoryPath;

    /**
     * Field initializers run right after the superclass constructor, so each field is created
     * against a resource that already carries its rdf:type. The three constructor-assigned fields
     * follow the same order because they are assigned after super.
     */
    private final BooleanField enabled = new BooleanField(this, _type, "enabled");

    private final BooleanField compressed = new BooleanField(this, _type, "compressed");

    private final BooleanField backupNowCompressed;

    private final BooleanField sunday = new BooleanField(this, _type, "sunday");

    private final BooleanField monday = new BooleanField(this, _type, "monday");

    private final BooleanField tuesday = new BooleanField(this, _type, "tuesday");

    private final BooleanField wednesday = new BooleanField(this, _type, "wednesday");

    private final BooleanField thursday = new BooleanField(this, _type, "thursday");

    private final BooleanField friday = new BooleanField(this, _type, "friday");

    private final BooleanField saturday = new BooleanField(this, _type, "saturday");

    private final StringField status = new StringField(this, _type, "status");

    private final IntegerField hour = new IntegerField(this, _type, "hour");

    private final IntegerField minute = new IntegerField(this, _type, "minute");

    /**
     * server must contain exactly one BackupConfigEntity resource. Zero or several such resources
     * make the superclass lookup throw IllegalStateException.
     */
    public BackupConfigEntity(Model server) {
        super(_type, server);
        backupDirectoryPath = new StringField(this, _type, "backupDirectoryPath");
        backupNowDirectoryPath = new StringField(this, _type, "backupNowDirectoryPath");
        backupNowCompressed = new BooleanField(this, _type, "backupNowCompressed");
    }

    /**
     * Creates a new in-memory model holding a fresh resource typed BackupConfigEntity.
     */
    public BackupConfigEntity() {
        super(_type);
        backupDirectoryPath = new StringField(this, _type, "backupDirectoryPath");
        backupNowDirectoryPath = new StringField(this, _type, "backupNowDirectoryPath");
        backupNowCompressed = new BooleanField(this, _type, "backupNowCompressed");
    }

    public String getBackupDirectoryPath() {
        return backupDirectoryPath.get();
    }

    public void setBackupDirectoryPath(String backupDirectoryPath) {
        this.backupDirectoryPath.set(backupDirectoryPath);
    }

    public String getBackupNowDirectoryPath() {
        return backupNowDirectoryPath.get();
    }

    /**
     * Writes only the on-demand path, even though the parameter is named backupDirectoryPath like
     * the scheduled-path setter.
     */
    public void setBackupNowDirectoryPath(String backupDirectoryPath) {
        this.backupNowDirectoryPath.set(backupDirectoryPath);
    }

    public Boolean getEnabled() {
        return enabled.get();
    }

    public void setEnabled(boolean enabled) {
        this.enabled.set(enabled);
    }

    public Boolean getBackupNowCompressed() {
        return backupNowCompressed.get();
    }

    /**
     * Stores the on-demand compression flag, which is separate from the scheduled flag set by
     * setCompressed.
     */
    public void setBackupNowCompressed(boolean enabled) {
        this.backupNowCompressed.set(enabled);
    }

    public Boolean getCompressed() {
        return compressed.get();
    }

    public void setCompressed(boolean enabled) {
        this.compressed.set(enabled);
    }

    /**
     * Each weekday flag is read and written on its own. Nothing here checks that at least one day
     * is selected or that the flags agree with enabled.
     */
    public Boolean getMonday() {
        return monday.get();
    }

    public void setMonday(boolean enabled) {
        this.monday.set(enabled);
    }

    public Boolean getTuesday() {
        return tuesday.get();
    }

    public void setTuesday(boolean enabled) {
        this.tuesday.set(enabled);
    }

    public Boolean getSunday() {
        return sunday.get();
    }

    public void setSunday(boolean enabled) {
        this.sunday.set(enabled);
    }

    public Boolean getWednesday() {
        return wednesday.get();
    }

    public void setWednesday(boolean enabled) {
        this.wednesday.set(enabled);
    }

    public Boolean getThursday() {
        return thursday.get();
    }

    public void setThursday(boolean enabled) {
        this.thursday.set(enabled);
    }

    public Boolean getFriday() {
        return friday.get();
    }

    public void setFriday(boolean enabled) {
        this.friday.set(enabled);
    }

    public Boolean getSaturday() {
        return saturday.get();
    }

    public void setSaturday(boolean enabled) {
        this.saturday.set(enabled);
    }

    public String getStatus() {
        return status.get();
    }

    public void setStatus(String status) {
        this.status.set(status);
    }

    public Integer getHour() {
        return hour.get();
    }

    /**
     * The value is stored as given, with no range check, so values such as 25 or -1 pass through
     * unchanged. A null Integer is passed straight to the field.
     */
    public void setHour(Integer hour) {
        this.hour.set(hour);
    }

    public Integer getMinute() {
        return minute.get();
    }

    /**
     * Like setHour, this does no range check, so a value such as 75 is stored as is.
     */
    public void setMinute(Integer minute) {
        this.minute.set(minute);
    }

}
