/*
 * Turns HBase client objects into short text for tracing: connection details (cluster id, cached
 * region servers, ZooKeeper connect string) and readable summaries of Get, Scan, Mutation,
 * RowMutations, batch lists, check-and-mutate calls and filters. Connection details are read by
 * fixed index from getLopsFileds arrays on objects that implement AttributeAccess, and the result
 * is "unknown" when the interface is absent. Query and mutation summaries are built in a
 * StringBuilder through shared helpers that add ", " separators and print cell values only as "?".
 * Each summary then goes through truncatedToString, capped by
 * HBaseCollector.getMaximumVarargsLength(). Filters are rendered recursively, so filter lists
 * expand inside each other.
 */
package com.rendarel.apm.plugin.hbase;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.hbase.collector.HBaseCollector;

import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.RegionLocations;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ClusterConnection;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.MetaCache;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Query;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.client.RowMutations;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.ColumnValueFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.FilterListBase;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ReadOnlyZKClient;

public final class HBaseUtils {

	static {
		// Runs once when the class is first initialized, so the version is recorded before any
		// method here returns; it is taken from the jar that holds HTable.
		HBaseCollector.setDriverVersion(Util.getJarVersionFromProtectionDomain(HTable.class
				.getProtectionDomain()));
	}

	/**
	 * Reads index 1 of the connection's getLopsFileds array as a String; a connection without
	 * AttributeAccess gives "unknown".
	 */
	public static String getClusterIdFromConnection(ClusterConnection connection) {
		String clusterId = "unknown";
		if (connection instanceof AttributeAccess) {
			clusterId = (String) ((AttributeAccess) connection).getLopsFileds()[1];
		}
		return clusterId;
	}

	/**
	 * Follows two getLopsFileds lookups: index 0 of the connection is cast to MetaCache, and index
	 * 0 of that cache is cast to a set of ServerName, which is joined as host:port. If either
	 * object lacks AttributeAccess the result is "unknown"; an empty set gives "".
	 */
	public static String getCachedNodesFromConnection(ClusterConnection connection) {
		String res = "unknown";
		if (connection instanceof AttributeAccess) {
			MetaCache cache = (MetaCache) ((AttributeAccess) connection).getLopsFileds()[0];
			if (cache instanceof AttributeAccess) {
				@SuppressWarnings("unchecked")
				Set<ServerName> cachedServers = (Set<ServerName>) ((AttributeAccess) cache).getLopsFileds()[0];
				res = convertServerNameSet(cachedServers);
			}
		}
		return res;
	}

	/**
	 * Index 2 of the connection gives a registry object whose index 0 is a ReadOnlyZKClient; that
	 * client's connect string is returned unchanged.
	 */
	public static String getZkAddressesFromConnection(ClusterConnection connection) {
		String res = "unknown";
		if (connection instanceof AttributeAccess) {
			Object registry = ((AttributeAccess) connection).getLopsFileds()[2];
			if (registry instanceof AttributeAccess) {
				ReadOnlyZKClient zk = (ReadOnlyZKClient) ((AttributeAccess) registry).getLopsFileds()[0];
				res = zk.getConnectString();
			}
		}
		return res;
	}

	/**
	 * Joins with a bare "," and no space, unlike parseRegionLocations, which uses ", ". For
	 * example, servers a,16020,7 and b,16020,9 give "a:16020,b:16020", and an empty set gives "".
	 */
	private static String convertServerNameSet(Set<ServerName> set) {
		StringBuilder builder = new StringBuilder();
		for (ServerName serverName : set) {
			String hostPort = parseServerName(serverName);
			if (builder.length() == 0) {
				builder.append(hostPort);
			} else {
				builder.append(",").append(hostPort);
			}
		}
		return builder.toString();
	}

	/**
	 * Sums the cell-list sizes across all families, so a Put with 2 cells in f1 and 3 in f2 gives
	 * 5. The total is kept in an int and widened on return.
	 */
	public static long getCellNumFromMutation(Mutation mutation) {
		int res = 0;
		NavigableMap<byte[], List<Cell>> familyCellMap = mutation.getFamilyCellMap();
		for (List<Cell> cells : familyCellMap.values()) {
			res += cells.size();
		}
		return res;
	}

	public static String getTableNameWithNamespace(HTable table) {
		return getTableNameWithNamespace(table.getName());
	}

	/**
	 * Uses the form that includes the namespace, so a table in the default namespace still carries
	 * the "default:" prefix.
	 */
	public static String getTableNameWithNamespace(TableName tableName) {
		return tableName.getNameWithNamespaceInclAsString();
	}

	/**
	 * Lists host:port for each located replica, separated by ", ". Null slots in the locations
	 * array are skipped, so an array of only nulls returns "".
	 */
	public static String parseRegionLocations(RegionLocations regionLocations) {
		HRegionLocation[] hRegionLocations = regionLocations.getRegionLocations();
		StringBuilder builder = new StringBuilder();
		for (HRegionLocation hRegionLocation : hRegionLocations) {
			if (hRegionLocation == null) {
				continue;
			}
			String serverName = parseServerName(hRegionLocation.getServerName());
			if (builder.length() == 0) {
				builder.append(serverName);
			} else {
				builder.append(", ").append(serverName);
			}
		}
		return builder.toString();
	}

	/**
	 * ServerName text has the form host,port,startcode. Cutting at the last comma drops the
	 * startcode, and the first comma becomes a colon, so "rs1,16020,123" becomes "rs1:16020".
	 */
	public static String parseServerName(ServerName serverName) {
		String serverString = serverName.getServerName();
		return serverString.substring(0, serverString.lastIndexOf(',')).replaceFirst(",", ":");
	}

	/**
	 * The result looks like "Scan: {SingleColumnValueFilter: {...}, cacheBlocks: true}". The
	 * filter part appears only when a filter is set, while cacheBlocks is always added for a Scan,
	 * so the closing brace follows it unless truncation cuts it off.
	 */
	public static String parseScan(Scan scan) {
		StringBuilder builder = new StringBuilder();
		builder.append("Scan: ");
		builder.append("{");
		appendFilter(builder, scan);
		appendCacheBlocks(builder, scan);
		builder.append("}");
		return truncatedToString(builder, HBaseCollector.getMaximumVarargsLength());
	}

	/**
	 * Each family prints as "family: [q1, q2]", separated by commas. The length check after each
	 * family returns early once the cap is passed, which drops the later families, the filter and
	 * cacheBlocks, so the text ends with "...".
	 */
	public static String parseGet(Get get) {
		StringBuilder builder = new StringBuilder();
		builder.append("Get: ");
		builder.append("{");
		Map<byte[], NavigableSet<byte[]>> familyMap = get.getFamilyMap();
		boolean isFirstAdd = true;
		for (Map.Entry<byte[], NavigableSet<byte[]>> entry : familyMap.entrySet()) {
			if (!isFirstAdd) {
				builder.append(", ");
			}
			byte[] family = entry.getKey();
			NavigableSet<byte[]> qualifiers = entry.getValue();
			String familyString = Bytes.toString(family);
			String qualifiersString = parseNavigableSet(qualifiers);
			builder.append(familyString);
			builder.append(": [");
			builder.append(qualifiersString);
			builder.append("]");
			if (builder.length() > HBaseCollector.getMaximumVarargsLength()) {
				return truncatedToString(builder, HBaseCollector.getMaximumVarargsLength());
			}
			isFirstAdd = false;
		}
		appendFilter(builder, get);
		appendCacheBlocks(builder, get);
		builder.append("}");
		return truncatedToString(builder, HBaseCollector.getMaximumVarargsLength());
	}

	/**
	 * Adds the separator only when the last character is not '{', that is, when something already
	 * follows the opening brace. The builder must be non-empty; callers ensure this by writing
	 * their prefix first.
	 */
	private static void appendFilter(StringBuilder builder, Query query) {
		Filter filter = query.getFilter();
		if (filter != null) {
			if (builder.charAt(builder.length() - 1) != '{') {
				builder.append(", ");
			}
			builder.append(parseFilter(filter));
		}
	}

	private static void appendMaxVersions(StringBuilder builder, Query query) {
		if (query instanceof Get) {
			if (builder.charAt(builder.length() - 1) != '{') {
				builder.append(", ");
			}
			builder.append("maxVersions: ");
			builder.append(((Get) query).getMaxVersions());
		} else if (query instanceof Scan) {
			if (builder.charAt(builder.length() - 1) != '{') {
				builder.append(", ");
			}
			builder.append("maxVersions: ");
			builder.append(((Scan) query).getMaxVersions());
		}
	}

	/**
	 * Follows the same separator rule as appendFilter; Query types other than Get and Scan add
	 * nothing.
	 */
	private static void appendCacheBlocks(StringBuilder builder, Query query) {
		if (query instanceof Get) {
			if (builder.charAt(builder.length() - 1) != '{') {
				builder.append(", ");
			}
			builder.append("cacheBlocks: ");
			builder.append(((Get) query).getCacheBlocks());
		} else if (query instanceof Scan) {
			if (builder.charAt(builder.length() - 1) != '{') {
				builder.append(", ");
			}
			builder.append("cacheBlocks: ");
			builder.append(((Scan) query).getCacheBlocks());
		}
	}


	/**
	 * A null set, which Get holds for a family added without qualifiers, gives an empty string, so
	 * that family prints as "f: []".
	 */
	private static String parseNavigableSet(NavigableSet<byte[]> set) {
		StringBuilder builder = new StringBuilder();
		if (set == null) {
			return builder.toString();
		}
		for (byte[] element : set) {
			String qualifier = Bytes.toString(element);
			if (builder.length() == 0) {
				builder.append(qualifier);
			} else {
				builder.append(", ").append(qualifier);
			}
		}
		return builder.toString();
	}

	/**
	 * The prefix is the mutation's class simple name, for example "Put: {f: [q1: ?, q2: ?]}". As
	 * in parseGet, output stops after the first family that pushes the text past the cap.
	 */
	public static String parseMutation(Mutation mutation) {
		StringBuilder builder = new StringBuilder();
		builder.append(mutation.getClass().getSimpleName()).append(": ");
		builder.append("{");
		NavigableMap<byte[], List<Cell>> familyCellMap = mutation.getFamilyCellMap();
		boolean isFirstAdd = true;
		for (Map.Entry<byte[], List<Cell>> entry : familyCellMap.entrySet()) {
			if (!isFirstAdd) {
				builder.append(", ");
			}
			byte[] family = entry.getKey();
			List<Cell> cellList = entry.getValue();
			String familyString = Bytes.toString(family);
			String cellListString = parseCellList(cellList);
			builder.append(familyString);
			builder.append(": [");
			builder.append(cellListString);
			builder.append("]");
			if (builder.length() > HBaseCollector.getMaximumVarargsLength()) {
				return truncatedToString(builder, HBaseCollector.getMaximumVarargsLength());
			}
			isFirstAdd = false;
		}
		builder.append("}");
		return truncatedToString(builder, HBaseCollector.getMaximumVarargsLength());
	}

	/**
	 * Each qualifier is decoded from its array slice using offset and length. Values are always
	 * written as "?", so no cell contents reach the text.
	 */
	private static String parseCellList(List<Cell> list) {
		StringBuilder builder = new StringBuilder();
		for(Cell cell : list) {
			String qualifier = Bytes.toString(cell.getQualifierArray(), cell.getQualifierOffset(),
					cell.getQualifierLength());
			if (builder.length() != 0) {
				builder.append(", ");
			}
			builder.append(qualifier).append(": ").append("?");
		}
		return builder.toString();
	}

	/**
	 * Writes only class names, in order, with duplicates kept: a Put followed by a Delete gives
	 * "RowMutations: [Put, Delete]". Rows, families and cells are left out.
	 */
	public static String parseRowMutations(RowMutations rowMutations) {
		StringBuilder builder = new StringBuilder();
		builder.append("RowMutations: ");
		builder.append("[");
		boolean isFirstAdd = true;
		for (Mutation mutation : rowMutations.getMutations()) {
			if (!isFirstAdd) {
				builder.append(", ");
			}
			builder.append(mutation.getClass().getSimpleName());
			isFirstAdd = false;
		}
		builder.append("]");
		return truncatedToString(builder, HBaseCollector.getMaximumVarargsLength());
	}

	/**
	 * The TreeSet drops duplicates and sorts the names, so a list of Put, Put, Delete yields
	 * "batch: [Delete, Put]" and the number of rows is not shown.
	 */
	public static String parseBatchRowList(List<? extends Row> list) {
		StringBuilder builder = new StringBuilder();
		builder.append("batch: ");
		builder.append("[");
		boolean isFirstAdd = true;
		Set<String> set = new TreeSet<>();
		for (int i = 0; i < list.size(); i++) {
			Row row = list.get(i);
			set.add(row.getClass().getSimpleName());
		}
		for (String op : set) {
			if (!isFirstAdd) {
				builder.append(", ");
			}
			builder.append(op);
			isFirstAdd = false;
		}
		builder.append("]");
		return truncatedToString(builder, HBaseCollector.getMaximumVarargsLength());
	}

	/**
	 * The result is not truncated, and null arguments appear as "null" through string
	 * concatenation.
	 */
	public static String parseIncrementColumnValue(String family, String qualifier) {
		return "incrementColumnValue: {family: " + family + ", qualifier: " + qualifier + "}";
	}


	/**
	 * Builds text such as "doCheckAndPut: {family: f, qualifier: q, CompareOperator: EQUAL, value:
	 * ?, Put: {f: [q: ?]}}". The nested parseMutation text is truncated on its own before the
	 * outer text is cut again.
	 */
	public static String parseCheckAndMutate(String family, String qualifier, CompareOperator op, Filter filter, Mutation mutation) {
		StringBuilder builder = new StringBuilder();
		builder.append("doCheckAnd").append(mutation.getClass().getSimpleName()).append(": ");
		builder.append("{");
		addCheckAndMutateCommon(builder, family, qualifier, op, filter);
		builder.append(parseMutation(mutation));
		builder.append("}");
		return truncatedToString(builder, HBaseCollector.getMaximumVarargsLength());
	}

	/**
	 * Variant that takes the operator as a name string and has no filter; the output layout is
	 * otherwise the same.
	 */
	public static String parseCheckAndMutate(String family, String qualifier, String opName, Mutation mutation) {
		StringBuilder builder = new StringBuilder();
		builder.append("doCheckAnd").append(mutation.getClass().getSimpleName()).append(": ");
		builder.append("{");
		addCheckAndMutateCommon(builder, family, qualifier, opName);
		builder.append(parseMutation(mutation));
		builder.append("}");
		return truncatedToString(builder, HBaseCollector.getMaximumVarargsLength());
	}

	/**
	 * Heads the text "doCheckAndMutate" and embeds the parseRowMutations list in place of a single
	 * mutation's cells.
	 */
	public static String parseCheckAndMutations(String family, String qualifier, CompareOperator op, Filter filter, RowMutations mutations) {
		StringBuilder builder = new StringBuilder();
		builder.append("doCheckAnd").append("Mutate").append(": ");
		builder.append("{");
		addCheckAndMutateCommon(builder, family, qualifier, op, filter);
		builder.append(parseRowMutations(mutations));
		builder.append("}");
		return truncatedToString(builder, HBaseCollector.getMaximumVarargsLength());
	}

	public static String parseCheckAndMutations(String family, String qualifier, String opName, RowMutations mutations) {
		StringBuilder builder = new StringBuilder();
		builder.append("doCheckAnd").append("Mutate").append(": ");
		builder.append("{");
		addCheckAndMutateCommon(builder, family, qualifier, opName);
		builder.append(parseRowMutations(mutations));
		builder.append("}");
		return truncatedToString(builder, HBaseCollector.getMaximumVarargsLength());
	}

	/**
	 * Each field that is present ends with ", ", so the mutation text appended afterwards follows
	 * directly. Null fields are omitted, the value is always written as "?", and a filter is shown
	 * by class name only.
	 */
	private static void addCheckAndMutateCommon(StringBuilder builder, String family, String qualifier,
			CompareOperator op, Filter filter) {
		if (family != null) {
			builder.append("family: ").append(family).append(", ");
		}
		if (qualifier != null) {
			builder.append("qualifier: ").append(qualifier).append(", ");
		}
		if (op != null) {
			builder.append("CompareOperator: ").append(op.toString()).append(", ");
		}
		builder.append("value: ").append("?").append(", ");
		if (filter != null) {
			builder.append("Filter: ").append(filter.getClass().getSimpleName()).append(", ");
		}
	}

	private static void addCheckAndMutateCommon(StringBuilder builder, String family, String qualifier,
			String opName) {
		if (family != null) {
			builder.append("family: ").append(family).append(", ");
		}
		if (qualifier != null) {
			builder.append("qualifier: ").append(qualifier).append(", ");
		}
		if (opName != null) {
			builder.append("CompareOperator: ").append(opName).append(", ");
		}
		builder.append("value: ").append("?").append(", ");
	}

	/**
	 * Keeps maxLength characters and then adds "...", so a 14-character text with maxLength 10
	 * comes back as 13 characters. Text at or under the limit is returned unchanged.
	 */
	private static String truncatedToString(StringBuilder builder, int maxLength) {
		if (builder.length() > maxLength) {
			builder.setLength(maxLength);
			builder.append("...");
		}
		return builder.toString();
	}

	/**
	 * Both value-filter kinds print family, qualifier and operator, list types recurse through
	 * parseFilterList, and any other filter prints only its class name. This method does not
	 * truncate; its callers do.
	 */
	public static String parseFilter(Filter filter) {
		String res;
		if (filter instanceof SingleColumnValueFilter) {
			res = parseSingleColumnValueFilter((SingleColumnValueFilter) filter);
		} else if (filter instanceof ColumnValueFilter) {
			res = parseColumnValueFilter((ColumnValueFilter) filter);
		} else if (filter instanceof FilterListBase) {
			res = parseFilterListBase((FilterListBase) filter);
		} else if (filter instanceof FilterList) {
			res = parseFilterList((FilterList) filter);
		} else {
			res = filter.getClass().getSimpleName();
		}
		return res;
	}

	/**
	 * Leaves out the compared value and shows only the column and the operator name.
	 */
	private static String parseSingleColumnValueFilter(SingleColumnValueFilter filter) {
		return filter.getClass().getSimpleName() + ": {family: " + Bytes.toString(filter.getFamily()) + ", qualifier: " +
				Bytes.toString(filter.getQualifier()) + ", compareOperator: " + filter.getCompareOperator().name() + "}";
	}

	private static String parseColumnValueFilter(ColumnValueFilter filter) {
		return filter.getClass().getSimpleName() + ": {family: " + Bytes.toString(filter.getFamily()) + ", qualifier: " +
				Bytes.toString(filter.getQualifier()) + ", compareOperator: " + filter.getCompareOperator().name() + "}";
	}

	/**
	 * Prints no operator for this type, only its nested filters.
	 */
	private static String parseFilterListBase(FilterListBase filter) {
		return filter.getClass().getSimpleName() + ": " + "{filters: "
				+ "[" + parseFilterList(filter.getFilters()) + "]" + "}";
	}

	/**
	 * For example, an AND list of two filters prints "FilterList: {operator: MUST_PASS_ALL,
	 * filters: [A, B]}". A and B come from parseFilter, so nested lists expand in place.
	 */
	private static String parseFilterList(FilterList filterList) {
		return filterList.getClass().getSimpleName() + ": " + "{operator: " + filterList.getOperator().name()
				+ ", filters: " + "[" + parseFilterList(filterList.getFilters()) + "]" + "}";
	}


	/**
	 * Joins the parseFilter output of each filter with ", "; an empty list gives "".
	 */
	private static String parseFilterList(List<Filter> filterList) {
		StringBuilder builder = new StringBuilder();
		boolean isFirstAdd = true;
		for (Filter filter : filterList) {
			if (!isFirstAdd) {
				builder.append(", ").append(parseFilter(filter));
			} else {
				builder.append(parseFilter(filter));
			}
			isFirstAdd = false;
		}
		return builder.toString();
	}
}
