/*
 * Stand-in for the KBase client's load balancer: the groups of hosts are kept for the JVM, and
 * while balancing is enabled the stand-in Driver sends a connection for a host that a group lists
 * to that group's hosts in turn.
 */
package kbase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KBaseClient {

    private static volatile boolean loadBalancerEnabled;

    private static final Map<String, List<String>> GROUPS = new LinkedHashMap<>();

    private static final Map<String, Integer> TURNS = new HashMap<>();

    public int KBase_LoadBalancerEnable(boolean enable) {
        loadBalancerEnabled = enable;
        return 0;
    }

    public int KBase_LoadBalancerClearGroup(String group) {
        if (isBlank(group)) {
            return -1;
        }
        synchronized (GROUPS) {
            GROUPS.remove(group);
            TURNS.remove(group);
        }
        return 0;
    }

    public int KBase_LoadBalancerAddHosts(String group, String hosts) {
        if (isBlank(group) || isBlank(hosts)) {
            return -1;
        }
        synchronized (GROUPS) {
            List<String> members = GROUPS.computeIfAbsent(group, key -> new ArrayList<>());
            for (String host : hosts.split(",")) {
                if (!isBlank(host)) {
                    members.add(host.trim());
                }
            }
        }
        return 0;
    }

    /**
     * The host that the next connection for host goes to: host itself unless balancing is on and
     * a group lists it.
     */
    public static String nextHost(String host) {
        if (!loadBalancerEnabled) {
            return host;
        }
        synchronized (GROUPS) {
            for (Map.Entry<String, List<String>> group : GROUPS.entrySet()) {
                List<String> members = group.getValue();
                if (members.contains(host)) {
                    int turn = TURNS.merge(group.getKey(), 1, Integer::sum) - 1;
                    return members.get(turn % members.size());
                }
            }
        }
        return host;
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
