package com.bradalin.service;

import java.util.Arrays;

/**
 * A table to watch on the push channel: its class name, the columns of interest, the primary key
 * of the rows to watch and the operations (opType) to be told of.
 */
public class ACPushTable {
    private String className;
    private String[] columes;
    private ACObject primaryKey;
    private int opType;

    public ACPushTable(String className, String[] columes, ACObject primaryKey, int opType) {
        this.className = className;
        this.columes = columes;
        this.primaryKey = primaryKey;
        this.opType = opType;
    }

    public String getClassName() {
        return className;
    }

    public String[] getColumes() {
        return columes;
    }

    public ACObject getPrimaryKey() {
        return primaryKey;
    }

    public int getOpType() {
        return opType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ACPushTable)) {
            return false;
        }
        ACPushTable other = (ACPushTable) o;
        // primaryKey is compared by its toString, which lists entries in insertion order. The same
        // keys put in a different order therefore count as different tables. Column order matters
        // too.
        return String.valueOf(className).equals(String.valueOf(other.className)) && opType == other.opType
                && Arrays.equals(columes, other.columes)
                && String.valueOf(primaryKey).equals(String.valueOf(other.primaryKey));
    }

    @Override
    public int hashCode() {
        // Uses only className and primaryKey. Tables that are equal under equals still share a
        // hash.
        return String.valueOf(className).hashCode() * 31 + String.valueOf(primaryKey).hashCode();
    }
}
