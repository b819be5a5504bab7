package brilatra.comm;

import brilatra.elem.KamiUser;

/**
 * A command with an ID, the calling user and up to 32 fields.
 * 
 */
public class KamiCommand {

    private KamiUser ku_Caller;

    private int nID = -1;

    /**
     * Fixed at 32 entries; an index outside 0 to 31 throws ArrayIndexOutOfBoundsException in set()
     * and get().
     */
    Object[] aFields = new Object[32];

    /**
     * sets the ID.
     *
     * @param i
     */
    public void setID(int i) {
        nID = i;
    }

    /**
     * returns the ID.
     *
     * @return ID
     */
    public int getID() {
        return nID;
    }

    /**
     * sets a field to a container, will be casted in second step.
     *
     * @param i
     * @param o
     */
    public void set(int i, Object o) {
        aFields[i] = o;
    }

    /**
     * returns data of a field.
     *
     * @param i
     * @return container
     */
    public Object get(int i) {
        return aFields[i];
    }

    public void setCaller(KamiUser ku) {
        ku_Caller = ku;
    }

    public KamiUser getCaller() {
        return ku_Caller;
    }

    /**
     * Clears the whole set.
     */
    public void clear() {
        // The ID and caller are left unchanged.
        for (int i = 0; i < aFields.length; i++) {
            aFields[i] = null;
        }
    }

    /**
     * Copies this command. The field objects and the caller are shared, not copied.
     */
    @Override
    public KamiCommand clone() {
        KamiCommand kc = new KamiCommand();
        kc.setCaller(ku_Caller);
        kc.setID(nID);
        for (int i = 0; i < aFields.length; i++) {
            kc.set(i, aFields[i]);
        }
        return kc;
    }

    @Override
    public String toString() {
        // Output stops at the first null field; ID 5 with fields "a" and "b" prints "5[a,b,]".
        String s = "" + getID() + "[";
        for (int i = 0; i < aFields.length; i++) {
            if (aFields[i] == null) {
                return s + "]";
            } else {
                s = s + aFields[i] + ",";
            }
        }
        return s + "]";
    }
}
