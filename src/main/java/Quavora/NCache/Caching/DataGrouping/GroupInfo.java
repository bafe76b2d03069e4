/*
 * Immutable pair of group and subgroup names; Cache.Insert and DatasourceMgr build one only when a
 * group is given, and subGroup may be null.
 */
package Quavora.NCache.Caching.DataGrouping;

/**
 * The group and subgroup an item belongs to.
 */
public class GroupInfo {

    private final String _group;
    private final String _subGroup;

    public GroupInfo(String group, String subGroup) {
        _group = group;
        _subGroup = subGroup;
    }

    public final String getGroup() {
        return _group;
    }

    public final String getSubGroup() {
        return _subGroup;
    }
}
