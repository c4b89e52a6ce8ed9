/*
 * STAND-IN: not an Aerospike server. Answers, for the Aerospike stand-in (see AerospikeStandIn), the info
 * commands of the Aerospike Java client's cluster discovery and tending (one node that owns every partition of
 * every namespace) and those the connector sends: namespaces, sets, namespace statistics, build, and the
 * secondary-index commands (list, stats, create, delete, exists).
 */
package io.trino.stubs.aerospike;

import io.trino.stubs.aerospike.RecordStore.SecondaryIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class InfoCommands
{
    static final String CLUSTER_NAME = "stand-in";
    static final String BUILD = "6.4.0.0";
    /**
     * Fixed at 1 because the one-node partition map never changes, whereas a real Aerospike server
     * raises its partition generation whenever partitions move.
     */
    private static final String GENERATION = "1";

    private final RecordStore store;
    private final String host;
    private final int port;
    private final String nodeName;
    private final String replicas;

    InfoCommands(RecordStore store, String host, int port)
    {
        this.store = store;
        this.host = host;
        this.port = port;
        this.nodeName = String.format("BB9%08X", port);
        // per namespace: regime, one replica, and a bitmap of 4096 partitions with every bit set
        byte[] bitmap = new byte[RecordStore.PARTITIONS / 8];
        Arrays.fill(bitmap, (byte) 0xFF);
        String owned = Base64.getEncoder().encodeToString(bitmap);
        List<String> entries = new ArrayList<>();
        for (String namespace : store.getNamespaces()) {
            // Claims every partition of each namespace for this one node with a single replica,
            // whereas a real cluster splits partitions across its nodes.
            entries.add(namespace + ":0,1," + owned);
        }
        this.replicas = String.join(";", entries);
    }

    /**
     * The reply to an info request: one "command TAB value" line per command line of the request.
     */
    String answer(String request, boolean authenticated)
    {
        StringBuilder reply = new StringBuilder();
        for (String command : request.split("\n")) {
            if (!command.isEmpty()) {
                String value = authenticated ? answerOne(command) : "ERROR:" + DataCommands.NOT_AUTHENTICATED + ":not authenticated";
                reply.append(command).append('\t').append(value).append('\n');
            }
        }
        return reply.toString();
    }

    private String answerOne(String command)
    {
        switch (command) {
            case "node":
                return nodeName;
            case "partition-generation", "peers-generation":
                return GENERATION;
            case "features":
                // Advertises only partition scans and partition queries, whereas a real server
                // lists many more features.
                return "pscans;pquery";
            case "cluster-name":
                return CLUSTER_NAME;
            case "service-clear-std", "service-clear-alt":
                return host + ":" + port;
            case "peers-clear-std", "peers-clear-alt":
                // Reports no peers, so the client never learns of other nodes, whereas a real
                // server lists its peer nodes here.
                return GENERATION + "," + port + ",[]";
            case "replicas":
                return replicas;
            case "namespaces":
                return String.join(";", store.getNamespaces());
            case "build":
                return BUILD;
            case "sets":
                return sets(store.getNamespaces());
            case "sindex", "sindex-list":
                return indexList(null);
            default:
                break;
        }
        int colon = command.indexOf(':');
        if (colon > 0) {
            return withParameters(command.substring(0, colon), parameters(command.substring(colon + 1)));
        }
        String[] path = command.split("/");
        if (path.length > 1 && store.records(path[1]) == null) {
            return "ERROR:" + DataCommands.INVALID_NAMESPACE + ":namespace not found";
        }
        if (path.length == 2 && path[0].equals("sets")) {
            return sets(List.of(path[1]));
        }
        if (path.length == 3 && path[0].equals("sets")) {
            Long objects = store.countBySet(path[1]).get(path[2]);
            return (objects == null) ? "" : "objects=" + objects + ":tombstones=0";
        }
        if (path.length == 2 && path[0].equals("namespace")) {
            long objects = store.records(path[1]).size();
            // Replication factor and cluster size are fixed at 1 and tombstones at 0, not measured
            // as a real server does.
            return "objects=" + objects + ";tombstones=0;replication-factor=1;effective_replication_factor=1;ns_cluster_size=1";
        }
        if (path.length == 2 && path[0].equals("sindex")) {
            return indexList(path[1]);
        }
        if (path.length == 3 && path[0].equals("sindex")) {
            return indexStatistics(path[1], path[2]);
        }
        return "ERROR:" + DataCommands.PARAMETER_ERROR + ":not served by the stand-in";
    }

    private String withParameters(String name, Map<String, String> parameters)
    {
        String namespace = parameters.containsKey("ns") ? parameters.get("ns") : parameters.get("namespace");
        String indexName = parameters.get("indexname");
        switch (name) {
            case "sindex-list":
                return indexList(namespace);
            case "sindex-stat":
                return indexStatistics(namespace, indexName);
            case "sindex-exists":
                return String.valueOf(store.getIndex(namespace, indexName) != null);
            case "sindex-delete":
                return store.dropIndex(namespace, indexName) ? "OK" : "FAIL:" + DataCommands.INDEX_NOT_FOUND + ":index not found";
            case "sindex-create":
                // indexdata=<bin>,<type> as the client sends it, or bin= and type=
                String bin = parameters.get("bin");
                String type = parameters.get("type");
                String indexData = parameters.get("indexdata");
                if (indexData != null && indexData.indexOf(',') > 0) {
                    bin = indexData.substring(0, indexData.indexOf(','));
                    type = indexData.substring(indexData.indexOf(',') + 1);
                }
                String indexType = parameters.getOrDefault("indextype", "default");
                // Refuses list, map-key and map-value index types and CDT contexts, all of which a
                // real server can index.
                if (!indexType.equalsIgnoreCase("default") || parameters.containsKey("context")) {
                    return "FAIL:" + DataCommands.PARAMETER_ERROR + ":the stand-in serves indexes on plain bins only";
                }
                return store.createIndex(namespace, parameters.get("set"), indexName, bin, type);
            default:
                return "ERROR:" + DataCommands.PARAMETER_ERROR + ":not served by the stand-in";
        }
    }

    private static Map<String, String> parameters(String text)
    {
        Map<String, String> parameters = new HashMap<>();
        for (String parameter : text.split(";")) {
            int equals = parameter.indexOf('=');
            if (equals > 0) {
                parameters.put(parameter.substring(0, equals), parameter.substring(equals + 1));
            }
        }
        return parameters;
    }

    private String sets(List<String> namespaces)
    {
        List<String> entries = new ArrayList<>();
        for (String namespace : namespaces) {
            store.countBySet(namespace).forEach((set, objects) -> entries.add("ns=" + namespace + ":set=" + set + ":objects=" + objects + ":tombstones=0"));
        }
        return String.join(";", entries);
    }

    private String indexList(String namespace)
    {
        List<String> entries = new ArrayList<>();
        for (SecondaryIndex index : store.listIndexes(namespace)) {
            entries.add("ns=" + index.namespace() + ":indexname=" + index.name() + ":set=" + ((index.set() == null) ? "NULL" : index.set())
                    + ":bin=" + index.bin() + ":type=" + index.type().toLowerCase(Locale.ENGLISH) + ":indextype=default:context=NULL:state=RW");
        }
        return String.join(";", entries);
    }

    private String indexStatistics(String namespace, String indexName)
    {
        SecondaryIndex index = store.getIndex(namespace, indexName);
        if (index == null) {
            return "FAIL:" + DataCommands.INDEX_NOT_FOUND + ":index not found";
        }
        long[] statistics = store.indexStatistics(index);
        // Only the two entry counts are computed; entries_per_rec, load_pct and state are fixed
        // values.
        return "entries=" + statistics[0] + ";entries_per_bval=" + statistics[1] + ";entries_per_rec=1;load_pct=100;state=RW";
    }
}
