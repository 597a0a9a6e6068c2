/*
 * Gathers the driver's read and write operation classes, under both com/mongodb/operation and
 * com/mongodb/internal/operation, so the fields named in getFields can be read from them. No
 * methods are intercepted. getClasses fills one set through four helpers, each adding a fixed
 * group of names. getFields requests the same five names for every class, and addTag records the
 * MongoDb tag through CollectorManager.
 */
package com.rendarel.apm.plugin.mongodb.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 定义一个插桩监听器，用来获取被插桩类的字段，不拦截任何方法。
 *
 */
public class OperationsListener extends NamedListener {

    public Set<String> getClasses() {
        // One set is passed to each helper in turn. Because it is a HashSet, the order of the
        // helper calls has no effect on the result.
        Set<String> set = new HashSet<String>();
        
        add3xxReadOperation(set);
        add3xxWriteOperation(set);
        add4xxReadOperation(set);
        add4xxWriteOperation(set);
        
        // After the four groups the set holds 59 names: 16 + 18 from the older package and 11 + 14
        // from the internal one. None are repeated, since the package prefixes differ.
        return set;
    }

    /**
     * Sixteen read operation classes. One of them, the nested WrappedMapReduceReadOperation, sits
     * under com/mongodb/client/internal rather than com/mongodb/operation. UserExistsOperation,
     * GroupOperation, ParallelCollectionScanOperation, CurrentOpOperation and the wrapped
     * map-reduce class appear only in this group.
     */
    private void add3xxReadOperation(Set<String> set) {
        set.add("com/mongodb/operation/AggregateExplainOperation");
        set.add("com/mongodb/client/internal/MapReduceIterableImpl$WrappedMapReduceReadOperation");
        set.add("com/mongodb/operation/ListDatabasesOperation");
        set.add("com/mongodb/operation/CommandReadOperation");
        set.add("com/mongodb/operation/AggregateOperationImpl");
        set.add("com/mongodb/operation/UserExistsOperation");
        set.add("com/mongodb/operation/CountOperation");
        set.add("com/mongodb/operation/GroupOperation");
        set.add("com/mongodb/operation/FindOperation");
        set.add("com/mongodb/operation/ListCollectionsOperation");
        set.add("com/mongodb/operation/MapReduceWithInlineResultsOperation");
        set.add("com/mongodb/operation/ChangeStreamOperation");
        set.add("com/mongodb/operation/ListIndexesOperation");
        set.add("com/mongodb/operation/ParallelCollectionScanOperation");
        set.add("com/mongodb/operation/CurrentOpOperation");
        set.add("com/mongodb/operation/DistinctOperation");
    }

    /**
     * Eleven read operation classes under com/mongodb/internal/operation. Each matches a name in
     * the older read group with the internal/ segment added.
     */
    private void add4xxReadOperation(Set<String> set) {
        set.add("com/mongodb/internal/operation/AggregateExplainOperation");
        set.add("com/mongodb/internal/operation/CountOperation");
        set.add("com/mongodb/internal/operation/ListIndexesOperation");
        set.add("com/mongodb/internal/operation/CommandReadOperation");
        set.add("com/mongodb/internal/operation/ListCollectionsOperation");
        set.add("com/mongodb/internal/operation/FindOperation");
        set.add("com/mongodb/internal/operation/ListDatabasesOperation");
        set.add("com/mongodb/internal/operation/DistinctOperation");
        set.add("com/mongodb/internal/operation/ChangeStreamOperation");
        set.add("com/mongodb/internal/operation/MapReduceWithInlineResultsOperation");
        set.add("com/mongodb/internal/operation/AggregateOperationImpl");
    }

    /**
     * Eighteen write operation classes under com/mongodb/operation. DropUserOperation,
     * UpdateUserOperation, CreateUserOperation and FsyncUnlockOperation appear only in this group.
     */
    private void add3xxWriteOperation(Set<String> set) {
        set.add("com/mongodb/operation/CommandWriteOperation");
        set.add("com/mongodb/operation/CreateCollectionOperation");
        set.add("com/mongodb/operation/DropDatabaseOperation");
        set.add("com/mongodb/operation/MixedBulkWriteOperation");
        set.add("com/mongodb/operation/MapReduceToCollectionOperation");
        set.add("com/mongodb/operation/BaseWriteOperation");
        set.add("com/mongodb/operation/DropUserOperation");
        set.add("com/mongodb/operation/BaseFindAndModifyOperation");
        set.add("com/mongodb/operation/DropIndexOperation");
        set.add("com/mongodb/operation/UpdateUserOperation");
        set.add("com/mongodb/operation/TransactionOperation");
        set.add("com/mongodb/operation/RenameCollectionOperation");
        set.add("com/mongodb/operation/DropCollectionOperation");
        set.add("com/mongodb/operation/CreateUserOperation");
        set.add("com/mongodb/operation/CreateIndexesOperation");
        set.add("com/mongodb/operation/AggregateToCollectionOperation");
        set.add("com/mongodb/operation/CreateViewOperation");
        set.add("com/mongodb/operation/FsyncUnlockOperation");
    }

    /**
     * Fourteen write operation classes under com/mongodb/internal/operation. Each matches a name
     * in the older write group with the internal/ segment added, so 18 − 4 = 14.
     */
    private void add4xxWriteOperation(Set<String> set) {
        set.add("com/mongodb/internal/operation/TransactionOperation");
        set.add("com/mongodb/internal/operation/RenameCollectionOperation");
        set.add("com/mongodb/internal/operation/MapReduceToCollectionOperation");
        set.add("com/mongodb/internal/operation/CreateIndexesOperation");
        set.add("com/mongodb/internal/operation/MixedBulkWriteOperation");
        set.add("com/mongodb/internal/operation/BaseFindAndModifyOperation");
        set.add("com/mongodb/internal/operation/DropDatabaseOperation");
        set.add("com/mongodb/internal/operation/CreateCollectionOperation");
        set.add("com/mongodb/internal/operation/CreateViewOperation");
        set.add("com/mongodb/internal/operation/DropCollectionOperation");
        set.add("com/mongodb/internal/operation/DropIndexOperation");
        set.add("com/mongodb/internal/operation/CommandWriteOperation");
        set.add("com/mongodb/internal/operation/BaseWriteOperation");
        set.add("com/mongodb/internal/operation/AggregateToCollectionOperation");
    }

    public List<TransformerMethod> getTransformerMethod() {
        // 这里的Operations目的只是用来获取Field，因此无拦截方法
        return new ArrayList<TransformerMethod>(0);
    }
    
    @Override
    public List<String> getFields(){
        // A new mutable list is built on each call, so a caller changing it does not affect later
        // calls.
        List<String> res = new ArrayList<String>();
        res.add("namespace");
        res.add("databaseName");
        res.add("filter");
        res.add("pipeline");
        res.add("command");
        return res;
    }
    
    @Override
    public void addTag(){
        CollectorManager.addTag("MongoDb");
    }
}
