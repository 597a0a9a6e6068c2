/*
 * Lists the HTable methods to instrument and the interceptor each one goes to, identified by
 * method name plus exact parameter type names. Four helpers each append a group to one list, and
 * getTransformerMethod returns it in the order they run. Single mutations go to
 * MutationInterceptor and batches to BatchInterceptor. Check-and-mutate calls go to one of two
 * interceptors depending on the signature family. All types are given as strings, so this file
 * needs no HBase classes at compile time.
 */
package com.rendarel.apm.plugin.hbase.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HTableListener extends NamedListener {

	@Override
	public Set<String> getClasses() {

		Set<String> set = new HashSet<String>();
		set.add("org/apache/hadoop/hbase/client/HTable");
		return set;

	}

	/**
	 * Builds a fresh list on each call, so repeated calls return equal but separate lists.
	 */
	@Override
	public List<TransformerMethod> getTransformerMethod() {

		List<TransformerMethod> res = new ArrayList<TransformerMethod>();
		addMethods1(res);
		addMethods2(res);
		addMethods3(res);
		addMethods4(res);
		return res;
	}

	/**
	 * Adds six entries in the order get, batch, delete, mutateRow, put, append, which differs from
	 * the order they are built in.
	 */
	private void addMethods1(List<TransformerMethod> res) {

		List<String> params = new ArrayList<String>();
		params.add("org.apache.hadoop.hbase.client.Get");
		// boolean.class.getName() yields the plain primitive name boolean.
		params.add(boolean.class.getName());
		TransformerMethod get = new TransformerMethod(
				"get",
				params,
				"com.rendarel.apm.plugin.hbase.interceptor.GetInterceptor");

		List<String> params3 = new ArrayList<String>();
		params3.add("java.util.List");
		// Object[].class.getName() yields the JVM array name [Ljava.lang.Object;, so array
		// parameters must be spelled in that form, not as Object[].
		params3.add(Object[].class.getName());
		params3.add(int.class.getName());
		TransformerMethod batch = new TransformerMethod(
				"batch",
				params3,
				"com.rendarel.apm.plugin.hbase.interceptor.BatchInterceptor");

		List<String> params4 = new ArrayList<String>();
		params4.add("org.apache.hadoop.hbase.client.Delete");
		// delete, put, append and increment all go to MutationInterceptor, whose onStart casts the
		// first argument to Mutation, so only single-Mutation signatures belong there.
		TransformerMethod delete = new TransformerMethod(
				"delete",
				params4,
				"com.rendarel.apm.plugin.hbase.interceptor.MutationInterceptor");

		List<String> params5 = new ArrayList<String>();
		params5.add("org.apache.hadoop.hbase.client.RowMutations");
		// mutateRow takes a RowMutations and is routed to its own interceptor, not to
		// MutationInterceptor.
		TransformerMethod mutateRow = new TransformerMethod(
				"mutateRow",
				params5,
				"com.rendarel.apm.plugin.hbase.interceptor.MultiMutationInterceptor");


		List<String> params6 = new ArrayList<String>();
		params6.add("org.apache.hadoop.hbase.client.Put");
		TransformerMethod put = new TransformerMethod(
				"put",
				params6,
				"com.rendarel.apm.plugin.hbase.interceptor.MutationInterceptor");


		List<String> params7 = new ArrayList<String>();
		params7.add("org.apache.hadoop.hbase.client.Append");
		TransformerMethod append = new TransformerMethod(
				"append",
				params7,
				"com.rendarel.apm.plugin.hbase.interceptor.MutationInterceptor");

		res.add(get);
		res.add(batch);
		res.add(delete);
		res.add(mutateRow);
		res.add(put);
		res.add(append);
	}

	/**
	 * Adds increment, the six-argument doBatchWithCallback and incrementColumnValue; the callback
	 * batch shares BatchInterceptor with batch from addMethods1.
	 */
	private void addMethods2(List<TransformerMethod> res) {

		List<String> params = new ArrayList<String>();
		params.add("org.apache.hadoop.hbase.client.Increment");
		// increment and append return a Result, which MutationInterceptor.onFinally counts as one
		// queried row when it is not empty.
		TransformerMethod increment = new TransformerMethod(
				"increment",
				params,
				"com.rendarel.apm.plugin.hbase.interceptor.MutationInterceptor");


		List<String> params2 = new ArrayList<String>();
		params2.add("java.util.List");
		params2.add(Object[].class.getName());
		// Nested classes are named in binary form, with $ between the outer and inner class.
		params2.add("org.apache.hadoop.hbase.client.coprocessor.Batch$Callback");
		params2.add("org.apache.hadoop.hbase.client.ClusterConnection");
		params2.add("java.util.concurrent.ExecutorService");
		params2.add("org.apache.hadoop.hbase.TableName");
		TransformerMethod doBatchWithCallback = new TransformerMethod(
				"doBatchWithCallback",
				params2,
				"com.rendarel.apm.plugin.hbase.interceptor.BatchInterceptor");

		List<String> params3 = new ArrayList<String>();
		// byte[] is spelled [B and long as long, the names Class.getName returns.
		params3.add(byte[].class.getName());
		params3.add(byte[].class.getName());
		params3.add(byte[].class.getName());
		params3.add(long.class.getName());
		params3.add("org.apache.hadoop.hbase.client.Durability");
		TransformerMethod incrementColumnValue = new TransformerMethod(
				"incrementColumnValue",
				params3,
				"com.rendarel.apm.plugin.hbase.interceptor.IncrementColumnValueInterceptor");

		res.add(increment);
		res.add(doBatchWithCallback);
		res.add(incrementColumnValue);
	}


	/**
	 * Adds four check-and-mutate overloads taking a CompareOperator, a Filter and a TimeRange, all
	 * routed to DoCheckAndMutateInterceptor, in the order mutate, mutate, delete, put.
	 */
	private void addMethods3(List<TransformerMethod> res) {

		List<String> params = new ArrayList<String>();
		params.add(byte[].class.getName());
		params.add(byte[].class.getName());
		params.add(byte[].class.getName());
		params.add("org.apache.hadoop.hbase.CompareOperator");
		params.add(byte[].class.getName());
		params.add("org.apache.hadoop.hbase.filter.Filter");
		params.add("org.apache.hadoop.hbase.io.TimeRange");
		params.add("org.apache.hadoop.hbase.client.RowMutations");
		TransformerMethod doCheckAndMutate1 = new TransformerMethod(
				"doCheckAndMutate",
				params,
				"com.rendarel.apm.plugin.hbase.interceptor.DoCheckAndMutateInterceptor");


		List<String> params2 = new ArrayList<String>();
		params2.add(byte[].class.getName());
		params2.add(byte[].class.getName());
		params2.add(byte[].class.getName());
		params2.add("org.apache.hadoop.hbase.CompareOperator");
		params2.add(byte[].class.getName());
		params2.add("org.apache.hadoop.hbase.filter.Filter");
		params2.add("org.apache.hadoop.hbase.io.TimeRange");
		params2.add("org.apache.hadoop.hbase.client.Delete");
		TransformerMethod doCheckAndDelete = new TransformerMethod(
				"doCheckAndDelete",
				params2,
				"com.rendarel.apm.plugin.hbase.interceptor.DoCheckAndMutateInterceptor");

		List<String> params3 = new ArrayList<String>();
		params3.add(byte[].class.getName());
		params3.add(byte[].class.getName());
		params3.add(byte[].class.getName());
		params3.add("org.apache.hadoop.hbase.CompareOperator");
		params3.add(byte[].class.getName());
		params3.add("org.apache.hadoop.hbase.filter.Filter");
		params3.add("org.apache.hadoop.hbase.io.TimeRange");
		params3.add("org.apache.hadoop.hbase.client.Put");
		TransformerMethod doCheckAndPut = new TransformerMethod(
				"doCheckAndPut",
				params3,
				"com.rendarel.apm.plugin.hbase.interceptor.DoCheckAndMutateInterceptor");

		List<String> params4 = new ArrayList<String>();
		params4.add(byte[].class.getName());
		params4.add(byte[].class.getName());
		params4.add(byte[].class.getName());
		params4.add("org.apache.hadoop.hbase.CompareOperator");
		params4.add(byte[].class.getName());
		params4.add("org.apache.hadoop.hbase.filter.Filter");
		params4.add("org.apache.hadoop.hbase.io.TimeRange");
		params4.add("org.apache.hadoop.hbase.client.Mutation");
		// Same name and first seven types as doCheckAndMutate1; only the last type, Mutation
		// instead of RowMutations, tells them apart, so both entries are needed to cover both
		// overloads.
		TransformerMethod doCheckAndMutate2 = new TransformerMethod(
				"doCheckAndMutate",
				params4,
				"com.rendarel.apm.plugin.hbase.interceptor.DoCheckAndMutateInterceptor");



		res.add(doCheckAndMutate1);
		res.add(doCheckAndMutate2);
		res.add(doCheckAndDelete);
		res.add(doCheckAndPut);
	}

	/**
	 * Adds the other signature family, with a String in place of CompareOperator and no Filter,
	 * seven parameters each, routed to DoCheckAndMutateOldInterceptor; both families stay
	 * registered side by side.
	 */
	private void addMethods4(List<TransformerMethod> res) {

		List<String> params4 = new ArrayList<String>();
		params4.add(byte[].class.getName());
		params4.add(byte[].class.getName());
		params4.add(byte[].class.getName());
		params4.add("java.lang.String");
		params4.add(byte[].class.getName());
		params4.add("org.apache.hadoop.hbase.io.TimeRange");
		params4.add("org.apache.hadoop.hbase.client.Delete");
		TransformerMethod doCheckAndDelete = new TransformerMethod(
				"doCheckAndDelete",
				params4,
				"com.rendarel.apm.plugin.hbase.interceptor.DoCheckAndMutateOldInterceptor");


		List<String> params5 = new ArrayList<String>();
		params5.add(byte[].class.getName());
		params5.add(byte[].class.getName());
		params5.add(byte[].class.getName());
		params5.add("java.lang.String");
		params5.add(byte[].class.getName());
		params5.add("org.apache.hadoop.hbase.io.TimeRange");
		params5.add("org.apache.hadoop.hbase.client.Put");
		TransformerMethod doCheckAndPut = new TransformerMethod(
				"doCheckAndPut",
				params5,
				"com.rendarel.apm.plugin.hbase.interceptor.DoCheckAndMutateOldInterceptor");

		List<String> params6 = new ArrayList<String>();
		params6.add(byte[].class.getName());
		params6.add(byte[].class.getName());
		params6.add(byte[].class.getName());
		params6.add("java.lang.String");
		params6.add(byte[].class.getName());
		params6.add("org.apache.hadoop.hbase.io.TimeRange");
		params6.add("org.apache.hadoop.hbase.client.RowMutations");
		TransformerMethod doCheckAndMutate = new TransformerMethod(
				"doCheckAndMutate",
				params6,
				"com.rendarel.apm.plugin.hbase.interceptor.DoCheckAndMutateOldInterceptor");

		res.add(doCheckAndDelete);
		res.add(doCheckAndPut);
		res.add(doCheckAndMutate);
	}


	/**
	 * Registers the HBase tag with CollectorManager, like the other HBase listeners.
	 */
	public void addTag() {


		CollectorManager.addTag("HBase");
	}

}
