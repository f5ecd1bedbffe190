// Stand-in for the shared library kd.swc.hsbp: permissions. By default the user holds every item on all orgs with no data rule; the host actions deny an
// item, narrow the orgs, set a data rule or take the data right away.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public final class SWCPermissionServiceHelper {

    private static final Set<String> DENIED = ConcurrentHashMap.newKeySet();
    private static final Map<String, QFilter> DATA_RULES = new ConcurrentHashMap<>();
    private static final Set<String> NO_DATA_RIGHT = ConcurrentHashMap.newKeySet();
    private static volatile List<Long> permOrgs;

    private SWCPermissionServiceHelper() {
    }

    /** Host action: every permission back to the default. */
    public static void resetPermissions() {
        DENIED.clear();
        DATA_RULES.clear();
        NO_DATA_RIGHT.clear();
        permOrgs = null;
    }

    /** Host action: the user loses a permission item on an entity. */
    public static void denyPermItem(String entityNumber, String permItemId) {
        DENIED.add(entityNumber + "|" + permItemId);
    }

    /** Host action: the user holds permissions on these orgs only (null: all orgs). */
    public static void setPermOrgs(List<Long> orgIds) {
        permOrgs = orgIds;
    }

    /** Host action: a data rule on an entity's records (prop null) or on the base data of one of its properties. */
    public static void setDataRule(String entityNumber, String prop, QFilter rule) {
        DATA_RULES.put(entityNumber + "|" + prop, rule);
    }

    /** Host action: the user has no data right at all on an entity. */
    public static void removeDataRight(String entityNumber) {
        NO_DATA_RIGHT.add(entityNumber);
    }

    public static boolean hasPerm(long userId, String appId, String entityNumber, String permItemId) {
        return !DENIED.contains(entityNumber + "|" + permItemId);
    }

    public static boolean hasPerm(String appId, String entityNumber, String permItemId) {
        return !DENIED.contains(entityNumber + "|" + permItemId);
    }

    public static HasPermOrgResult getPermOrgs(String viewType, String appId, String entityNumber, String permItemId) {
        if (DENIED.contains(entityNumber + "|" + permItemId)) {
            return new HasPermOrgResult(false, new ArrayList<>());
        }
        if (permOrgs == null) {
            List<Long> all = new ArrayList<>();
            DataStore.get().query("org", null).forEach(org -> all.add(org.getLong("id")));
            return new HasPermOrgResult(true, all);
        }
        return new HasPermOrgResult(false, new ArrayList<>(permOrgs));
    }

    public static Set<Long> getPayrollCalSetByPermItem(String appId, String entityNumber, String permItemId) {
        return permOrgs == null ? null : new HashSet<>(permOrgs);
    }

    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityNumber, String prop, String permItemId) {
        return DATA_RULES.get(entityNumber + "|" + prop);
    }

    /** The data rules of an entity (empty: no rule), or null when the user has no data right on it. */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityNumber, String permItemId) {
        if (NO_DATA_RIGHT.contains(entityNumber)) {
            return null;
        }
        List<QFilter> rules = new ArrayList<>(2);
        QFilter rule = DATA_RULES.get(entityNumber + "|null");
        if (rule != null) {
            rules.add(rule);
        }
        return rules;
    }

    public static List<Long> getEmpgroupByAppNumber(String appNumber) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject group : DataStore.get().query("persongroup", null)) {
            ids.add(group.getLong("id"));
        }
        return ids;
    }
}
