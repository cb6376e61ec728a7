package com.elratia.common.core.util;

import com.elratia.common.core.busobj.InstalledProduct;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class holds version information about the common framework and the
 * products that use it, as a map of product key to version number.
 *
 * To create an object from scratch, call the constructor, then call
 * setVersion() for each product that applies.
 */
public final class TargetVersionInfo implements Externalizable {
    /**
     * Written after the last pair, and it ends readExternal. A product key equal to this value
     * would stop the read early, leaving its version int unread in the stream.
     */
    private static final int END = -1001;   // product key used to mark last item

    /**
     * Serialization constant.
     */
    private static final long serialVersionUID = -1317481352301375854L;

    /**
     * Return code for {@link #testCompatibility(TargetVersionInfo)}
     * when the source and target versions are all the same.
     */
    public static final int SAME = 1;

    /**
     * Return code for {@link #testCompatibility(TargetVersionInfo)}
     * when the compared object's versions are all older or the same.
     */
    public static final int OLDER = 2;

    /**
     * Return code for {@link #testCompatibility(TargetVersionInfo)}
     * when the compared object's versions are all newer or the same.
     */
    public static final int NEWER = 3;

    /**
     * Return code for {@link #testCompatibility(TargetVersionInfo)}
     * when some versions are older and others newer.
     */
    public static final int MIXED = 4;

    /**
     * Map of (Integer) product id -> (Integer) versions
     */
    private Map<Integer,Integer> map = new HashMap<Integer,Integer>();


    /**
     * Equality test.  Objects are equal when their product/version maps match.
     *
     * @param o object to compare
     *
     * @return true if equal, false if not
     */
    public boolean equals(Object o) {
        if (o == null || !getClass().equals(o.getClass())) {
            return false;
        } else {
            TargetVersionInfo them = (TargetVersionInfo) o;

            // Equality is decided by the product/version mappings, which keeps it
            // consistent with hashCode.
            return map.equals(them.map);
        }
    }


    /**
     * Compares the object to the version information passed in. Determines
     * how the versions are related to each other. Only the products in this
     * object are compared; products with version 0 in the other object are
     * ignored.
     *
     * @param object other object to compare to
     *
     * @return SAME if every compared version is equal,
     *         NEWER if no compared version in object is lower than ours,
     *         OLDER if no compared version in object is higher than ours,
     *         MIXED otherwise.
     */
    public int testCompatibility(TargetVersionInfo object) {
        ValidationHelper.checkForNull("Version object", object);

        // The flags start true and can only go false. With nothing compared (an empty map, or
        // every product 0 in object), the result is SAME.
        boolean allOlder = true;
        boolean allSame  = true;
        boolean allNewer = true;

        Iterator<Integer> iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            Integer integer   = iterator.next();
            int key           = integer.intValue();
            int ourVersion    = getVersion(key);
            int theirVersion  = object.getVersion(key);

            // A 0 comes from getVersion when the product is absent in object, so such products are
            // skipped. Products present only in object are never visited.
            if (theirVersion == 0) {
                continue;
            }

            if (allSame && ourVersion != theirVersion) {
                allSame = false;
            }

            if (allNewer && theirVersion < ourVersion) {
                allNewer = false;
            }

            if (allOlder && theirVersion > ourVersion) {
                allOlder = false;
            }
        }

        // SAME must be tested first, because when every version matches, allNewer and allOlder are
        // still true as well. Example: ours {29:5, 3:2} against theirs {29:6, 3:2} gives NEWER;
        // against {29:6, 3:1} it gives MIXED.
        if (allSame) {
            return SAME;
        }

        if (allNewer) {
            return NEWER;
        }

        if (allOlder) {
            return OLDER;
        }

        return MIXED;
    }


    /**
     * Returns the hash code value for this object.
     *
     * @return hashcode value
     */
    public int hashCode() {
        // Example: {29:5, 3:2} gives 1 + 145 + 6 = 152. A sum does not depend on HashMap iteration
        // order, and int overflow wraps without error.
        int hashcode = 1;   // intentionally not 0

        // Add the product of each key/version pair in the mapping.
        //
        Iterator<?> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry    = (Map.Entry) iterator.next();
            int product        = ((Integer) entry.getKey()).intValue();
            int version        = ((Integer) entry.getValue()).intValue();

            hashcode += product*version;
        }

        return hashcode;
    }


    /**
     * Get the version of the specified product. If there is no
     * version specified it will just return 0.
     *
     * @param key key for the product for which the version information is to
     *            be retrieved
     *
     * @return the version, or 0 if it was not specified
     */
    public int getVersion(int key) {
        Integer value = map.get(Integer.valueOf(key));

        if (value == null) {
            return 0;
        } else {
            return value.intValue();
        }
    }


    /**
     * Set the version number for the product specified. Replaces anything that
     * was there before, if anything.
     *
     * @param productKey product key to replace
     * @param versionNumber version number to replace
     */
    public void setVersion(int productKey, int versionNumber) {
        // A version of 0 is stored like any other value. getVersion also reports 0 for absent
        // keys, and testCompatibility skips 0 in the other object.
        map.put(Integer.valueOf(productKey), Integer.valueOf(versionNumber));
    }


    /**
     * Gets the version of the common elements.
     *
     * @return the version number of the common product (key 29).
     */
    public int getCommon() {
        return getVersion(29);
    }


    /**
     * Writes objects key value pairs into an object output stream.
     *
     * @param out output stream
     *
     * @throws IOException on write error
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // Pairs go out in HashMap iteration order; readExternal does not depend on that order.
        Iterator<?> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry  = (Map.Entry) iterator.next();
            int product      = ((Integer) entry.getKey()).intValue();
            int version      = ((Integer) entry.getValue()).intValue();

            out.writeInt(product);
            out.writeInt(version);
        }

        // Key that indicates end of list.
        out.writeInt(END);
    }


    /**
     * Reads key value pairs from an object input stream.
     *
     * @param in input steam
     *
     * @throws IOException on read error
     * @throws ClassNotFoundException on internal error
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException  {
        // Pairs are added to whatever the map already holds, and nothing is cleared first. A
        // stream that lacks the END marker ends in an EOFException from readInt.
        while (true) {
            int key = in.readInt();

            if (key == END) {
                break;
            }

            int value = in.readInt();

            setVersion(key, value);
        }
    }


    /**
     * Returns a string containing the data in the object, generally each
     * element and its version on a line.
     *
     * @return the internal data of the object
     */
    public String toString() {
        StringBuffer    sb = new StringBuffer();

        sb.append("TargetVersionInfo@");
        sb.append(System.identityHashCode(this));
        sb.append(" size: ");
        sb.append(map.size());
        sb.append("\n");

        Iterator<?> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry           = (Map.Entry) iterator.next();
            int product               = ((Integer) entry.getKey()).intValue();
            int version               = ((Integer) entry.getValue()).intValue();

            sb.append("\t");
            sb.append(InstalledProduct.getDescription(product));
            sb.append(": ");
            sb.append(version);
            sb.append("\n");
        }

        return sb.toString();
    }

}
