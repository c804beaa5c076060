package org.litepal.crud;

/**
 * Stand-in for LitePal's model base class (not served by any registry). A model is one table,
 * named after the class; each field is a column named after the field, in lower case, and the
 * "id" column is the row id.
 */
public class LitePalSupport {
    /** Row id of this object, 0 until it is saved or when it was not read from the table. */
    transient long baseObjId;

    /** Inserts this object, or updates its row if it was saved or read before. */
    public boolean save() {
        if (baseObjId > 0 && DataHandler.update(this, new String[] {"id = ?", String.valueOf(baseObjId)}, false) > 0) {
            return true;
        }
        baseObjId = DataHandler.insert(this);
        return baseObjId > 0;
    }

    /** Writes this object's values that differ from a new instance's into the row with the given id. */
    public int update(long id) {
        return DataHandler.update(this, new String[] {"id = ?", String.valueOf(id)}, true);
    }

    /** Writes this object's values that differ from a new instance's into every row the condition selects. */
    public int updateAll(String... conditions) {
        return DataHandler.update(this, conditions, true);
    }

    /** Deletes this object's row. */
    public int delete() {
        if (baseObjId <= 0) {
            return 0;
        }
        int count = DataHandler.delete(getClass(), new String[] {"id = ?", String.valueOf(baseObjId)});
        baseObjId = 0;
        return count;
    }
}
