/*
 * Holds the parameter objects for the debugger commands as plain mutable beans nested in one outer
 * class. A base Arguments carries a job id and a tranzient flag, and one subclass per command adds
 * that command's patterns, limits and options, with WatchDepths nested inside WatchArguments.
 * Callers build an instance with the no-argument constructor and fill it through setters; nothing
 * is validated, and unset fields keep Java defaults. Each class defines equals, hashCode and
 * toString over its own declared fields, plus a canEqual hook that both sides of equals consult,
 * so instances of two different classes here never compare equal.
 */
package com.rendarel.apm.integration.debugger.service.message;

/**
 * 各调试命令的请求参数
 *
 */
public class Requests {
    
    /**
     * 命令参数
     */
    public static class Arguments {
        
        /**
         * Primitive, so it reads 0 until setJobId is called; no value is set aside to mean unset.
         */
        private long jobId;
        /**
         * Defaults to false. Only this class's equals and hashCode use the two base fields; every
         * subclass below overrides those methods without calling super, so jobId and tranzient
         * never affect subclass equality or hashing.
         */
        private boolean tranzient;
        
        /**
         * Leaves both fields at their defaults, 0 and false; callers fill them through the
         * setters.
         */
        public Arguments() {}
        
        public long getJobId() {
            return jobId;
        }
        
        public boolean isTranzient() {
            return tranzient;
        }
        
        /**
         * No range check is made, so zero and negative ids are stored as given.
         */
        public void setJobId(long jobId) {
            this.jobId = jobId;
        }
        
        public void setTranzient(boolean tranzient) {
            this.tranzient = tranzient;
        }
        
        /**
         * Checks identity, then type, then asks the other object through canEqual whether it
         * accepts this one, and only then compares jobId and tranzient. The canEqual step keeps
         * equals symmetric across the hierarchy. For a plain Arguments a and a ResetArguments r,
         * a.equals(r) passes the instanceof test, but r.canEqual(a) is false. That matches
         * r.equals(a), which fails its own instanceof test.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Arguments)) {
                return false;
            }
            final Arguments other = (Arguments) o;
            if (!other.canEqual((Object) this)) {
                return false;
            }
            if (this.getJobId() != other.getJobId()) {
                return false;
            }
            if (this.isTranzient() != other.isTranzient()) {
                return false;
            }
            return true;
        }
        
        /**
         * Subclasses override this to accept only their own type, which is what lets the base
         * equals reject a subclass instance.
         */
        protected boolean canEqual(Object other) {
            return other instanceof Arguments;
        }
        
        /**
         * Mixes in the same two fields that equals compares, so equal instances get equal hashes.
         * Each step multiplies the running value by 59 and adds the next field's contribution, and
         * int overflow simply wraps.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final long jobId = this.getJobId();
            // The shift binds tighter than ^, so this folds the upper 32 bits of the long onto the
            // lower 32 before the int cast. For jobId 5 the upper half is 0, which gives 1*59 + 5
            // = 64.
            result = result * PRIME + (int) (jobId >>> 32 ^ jobId);
            // Booleans add 79 for true and 97 for false. Continuing the example with tranzient
            // false gives 64*59 + 97 = 3873.
            result = result * PRIME + (this.isTranzient() ? 79 : 97);
            return result;
        }
        
        @Override
        public String toString() {
            return "Requests.Arguments(jobId=" + this.getJobId() + ", tranzient=" + this.isTranzient() + ")";
        }
    }
    
    /**
     * Reset命令参数
     */
    public static class ResetArguments extends Arguments {
        
        public ResetArguments() {}
        
        /**
         * Declares no fields of its own and does not call Arguments.equals, so any two
         * ResetArguments are equal whatever their jobId or tranzient.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof ResetArguments)) {
                return false;
            }
            final ResetArguments other = (ResetArguments) o;
            if (!other.canEqual((Object) this)) {
                return false;
            }
            return true;
        }
        
        /**
         * Narrows the accepted type, so a plain Arguments, whose equals calls this method on its
         * argument, never equals a ResetArguments.
         */
        protected boolean canEqual(Object other) {
            return other instanceof ResetArguments;
        }
        
        /**
         * Always returns the starting value 1 because no field is mixed in. That stays consistent
         * with equals, which treats all instances alike.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            return result;
        }
        
        /**
         * Prints no values, not even the inherited job id or flag.
         */
        @Override
        public String toString() {
            return "Requests.ResetArguments()";
        }
    }
    
    /**
     * SearchClass命令参数
     */
    public static class SearchClassArguments extends Arguments {
        
        /**
         * Boxed, so null stays distinct from any number. equals treats two nulls as equal, and
         * hashCode counts null as 43.
         */
        private Integer limit;
        
        private String classPattern;
        
        private boolean wildcard;
        
        /**
         * By JavaBeans naming, the accessors isField and setField describe a property called
         * field, not isField, so any code that maps these objects by bean properties sees that
         * name.
         */
        private boolean isField;
        
        public SearchClassArguments() {}
        
        public Integer getLimit() {
            return limit;
        }
        
        public String getClassPattern() {
            return classPattern;
        }
        
        public boolean isWildcard() {
            return wildcard;
        }
        
        public boolean isField() {
            return isField;
        }
        
        /**
         * Accepts null, which clears the limit. No bound is enforced, so zero or negative values
         * are kept unchanged.
         */
        public void setLimit(Integer limit) {
            this.limit = limit;
        }
        
        public void setClassPattern(String classPattern) {
            this.classPattern = classPattern;
        }
        
        public void setWildcard(boolean wildcard) {
            this.wildcard = wildcard;
        }
        
        public void setField(boolean isField) {
            this.isField = isField;
        }
        
        /**
         * Compares the two booleans first, then limit and classPattern with null-safe equality,
         * where a null matches only a null. The inherited jobId and tranzient are not compared.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof SearchClassArguments)) {
                return false;
            }
            final SearchClassArguments other = (SearchClassArguments) o;
            if (!other.canEqual((Object) this)) {
                return false;
            }
            if (this.isWildcard() != other.isWildcard()) {
                return false;
            }
            if (this.isField() != other.isField()) {
                return false;
            }
            final Object this$limit = this.getLimit();
            final Object other$limit = other.getLimit();
            // If this side is null the other must also be null; otherwise Integer.equals compares
            // values, so two separate boxes holding 5 still match.
            if (this$limit == null ? other$limit != null : !this$limit.equals(other$limit)) {
                return false;
            }
            final Object this$classPattern = this.getClassPattern();
            final Object other$classPattern = other.getClassPattern();
            // String.equals is exact and case-sensitive, so patterns that differ only in letter
            // case are unequal.
            if (this$classPattern == null ? other$classPattern != null : !this$classPattern.equals(other$classPattern)) {
                return false;
            }
            return true;
        }
        
        protected boolean canEqual(Object other) {
            return other instanceof SearchClassArguments;
        }
        
        /**
         * Mixes the same four fields as equals, using 79/97 for booleans and 43 for null
         * references. With wildcard true, isField false and both references null: 1*59+79=138,
         * 138*59+97=8239, 8239*59+43=486144, 486144*59+43=28682539.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + (this.isWildcard() ? 79 : 97);
            result = result * PRIME + (this.isField() ? 79 : 97);
            final Object $limit = this.getLimit();
            result = result * PRIME + ($limit == null ? 43 : $limit.hashCode());
            final Object $classPattern = this.getClassPattern();
            result = result * PRIME + ($classPattern == null ? 43 : $classPattern.hashCode());
            return result;
        }
        
        /**
         * Lists only this class's four fields; jobId and tranzient are left out.
         */
        @Override
        public String toString() {
            return "Requests.SearchClassArguments(limit=" + this.getLimit() + ", classPattern=" + this.getClassPattern()
                    + ", wildcard=" + this.isWildcard() + ", isField=" + this.isField() + ")";
        }
    }
    
    /**
     * SearchMethod命令参数
     */
    public static class SearchMethodArguments extends Arguments {
        
        private String classPattern;
        private String methodPattern;
        private boolean wildcard;
        
        public SearchMethodArguments() {}
        
        public String getClassPattern() {
            return classPattern;
        }
        
        public String getMethodPattern() {
            return methodPattern;
        }
        
        public boolean isWildcard() {
            return wildcard;
        }
        
        public void setClassPattern(String classPattern) {
            this.classPattern = classPattern;
        }
        
        public void setMethodPattern(String methodPattern) {
            this.methodPattern = methodPattern;
        }
        
        public void setWildcard(boolean wildcard) {
            this.wildcard = wildcard;
        }
        
        /**
         * wildcard is checked first, then the two patterns null-safely. Two fresh instances, with
         * both patterns null and wildcard false, are equal regardless of their job ids.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof SearchMethodArguments)) {
                return false;
            }
            final SearchMethodArguments other = (SearchMethodArguments) o;
            if (!other.canEqual((Object) this)) {
                return false;
            }
            if (this.isWildcard() != other.isWildcard()) {
                return false;
            }
            final Object this$classPattern = this.getClassPattern();
            final Object other$classPattern = other.getClassPattern();
            if (this$classPattern == null ? other$classPattern != null : !this$classPattern.equals(other$classPattern)) {
                return false;
            }
            final Object this$methodPattern = this.getMethodPattern();
            final Object other$methodPattern = other.getMethodPattern();
            if (this$methodPattern == null ? other$methodPattern != null : !this$methodPattern.equals(other$methodPattern)) {
                return false;
            }
            return true;
        }
        
        protected boolean canEqual(Object other) {
            return other instanceof SearchMethodArguments;
        }
        
        /**
         * A field mixed in here must also be compared by equals, or two equal instances could hash
         * differently. Fields compared by equals but left out here would only cause more
         * collisions.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + (this.isWildcard() ? 79 : 97);
            final Object $classPattern = this.getClassPattern();
            result = result * PRIME + ($classPattern == null ? 43 : $classPattern.hashCode());
            final Object $methodPattern = this.getMethodPattern();
            result = result * PRIME + ($methodPattern == null ? 43 : $methodPattern.hashCode());
            return result;
        }
        
        @Override
        public String toString() {
            return "Requests.SearchMethodArguments(classPattern=" + this.getClassPattern() + ", methodPattern=" + this.getMethodPattern()
                    + ", wildcard=" + this.isWildcard() + ")";
        }
    }
    
    /**
     * Thread命令参数
     */
    public static class ThreadArguments extends Arguments {
        
        /**
         * Boxed Long, so an unset id stays null rather than 0. equals relies on Long.equals, which
         * compares values.
         */
        private Long id;
        /**
         * Null when unset. No range is enforced, so 0 or negative values are stored and compared
         * like any other.
         */
        private Integer topNBusy;
        private boolean mostBlockingThread;
        /**
         * Free text, compared by String.equals, so matching is exact and case-sensitive.
         */
        private String state;
        
        public ThreadArguments() {}
        
        public Long getId() {
            return id;
        }
        
        public Integer getTopNBusy() {
            return topNBusy;
        }
        
        public boolean isMostBlockingThread() {
            return mostBlockingThread;
        }
        
        public String getState() {
            return state;
        }
        
        public void setId(Long id) {
            this.id = id;
        }
        
        public void setTopNBusy(Integer topNBusy) {
            this.topNBusy = topNBusy;
        }
        
        public void setMostBlockingThread(boolean mostBlockingThread) {
            this.mostBlockingThread = mostBlockingThread;
        }
        
        public void setState(String state) {
            this.state = state;
        }
        
        /**
         * Checks mostBlockingThread, then id, topNBusy and state null-safely. jobId and tranzient
         * are not consulted.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof ThreadArguments)) {
                return false;
            }
            final ThreadArguments other = (ThreadArguments) o;
            if (!other.canEqual((Object) this)) {
                return false;
            }
            if (this.isMostBlockingThread() != other.isMostBlockingThread()) {
                return false;
            }
            final Object this$id = this.getId();
            final Object other$id = other.getId();
            if (this$id == null ? other$id != null : !this$id.equals(other$id)) {
                return false;
            }
            final Object this$topNBusy = this.getTopNBusy();
            final Object other$topNBusy = other.getTopNBusy();
            if (this$topNBusy == null ? other$topNBusy != null : !this$topNBusy.equals(other$topNBusy)) {
                return false;
            }
            final Object this$state = this.getState();
            final Object other$state = other.getState();
            if (this$state == null ? other$state != null : !this$state.equals(other$state)) {
                return false;
            }
            return true;
        }
        
        protected boolean canEqual(Object other) {
            return other instanceof ThreadArguments;
        }
        
        /**
         * With every field at its default (false and three nulls): 1*59+97=156, 156*59+43=9247,
         * 9247*59+43=545616, 545616*59+43=32191387.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + (this.isMostBlockingThread() ? 79 : 97);
            final Object $id = this.getId();
            result = result * PRIME + ($id == null ? 43 : $id.hashCode());
            final Object $topNBusy = this.getTopNBusy();
            result = result * PRIME + ($topNBusy == null ? 43 : $topNBusy.hashCode());
            final Object $state = this.getState();
            result = result * PRIME + ($state == null ? 43 : $state.hashCode());
            return result;
        }
        
        /**
         * Shows only the four thread fields, with null printed as the text null.
         */
        @Override
        public String toString() {
            return "Requests.ThreadArguments(id=" + this.getId() + ", topNBusy=" + this.getTopNBusy() + ", mostBlockingThread="
                    + this.isMostBlockingThread() + ", state=" + this.getState() + ")";
        }
    }
    
    /**
     * Trace命令参数
     */
    public static class TraceArguments extends Arguments {
        
        private String classPattern;
        private String methodPattern;
        /**
         * Package-private, unlike the two patterns, so other classes in this package can set it
         * without calling setCondition.
         */
        String condition;
        
        public TraceArguments() {}
        
        public String getClassPattern() {
            return classPattern;
        }
        
        public String getMethodPattern() {
            return methodPattern;
        }
        
        public String getCondition() {
            return condition;
        }
        
        public void setClassPattern(String classPattern) {
            this.classPattern = classPattern;
        }
        
        public void setMethodPattern(String methodPattern) {
            this.methodPattern = methodPattern;
        }
        
        public void setCondition(String condition) {
            this.condition = condition;
        }
        
        /**
         * All three fields are references, so every comparison is null-safe. A fresh instance
         * equals any other fresh TraceArguments because all three fields are null on both sides.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof TraceArguments)) {
                return false;
            }
            final TraceArguments other = (TraceArguments) o;
            if (!other.canEqual((Object) this)) {
                return false;
            }
            final Object this$classPattern = this.getClassPattern();
            final Object other$classPattern = other.getClassPattern();
            if (this$classPattern == null ? other$classPattern != null : !this$classPattern.equals(other$classPattern)) {
                return false;
            }
            final Object this$methodPattern = this.getMethodPattern();
            final Object other$methodPattern = other.getMethodPattern();
            if (this$methodPattern == null ? other$methodPattern != null : !this$methodPattern.equals(other$methodPattern)) {
                return false;
            }
            final Object this$condition = this.getCondition();
            final Object other$condition = other.getCondition();
            if (this$condition == null ? other$condition != null : !this$condition.equals(other$condition)) {
                return false;
            }
            return true;
        }
        
        protected boolean canEqual(Object other) {
            return other instanceof TraceArguments;
        }
        
        /**
         * For the all-null case: 1*59+43=102, 102*59+43=6061, 6061*59+43=357642, which every fresh
         * instance shares.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $classPattern = this.getClassPattern();
            result = result * PRIME + ($classPattern == null ? 43 : $classPattern.hashCode());
            final Object $methodPattern = this.getMethodPattern();
            result = result * PRIME + ($methodPattern == null ? 43 : $methodPattern.hashCode());
            final Object $condition = this.getCondition();
            result = result * PRIME + ($condition == null ? 43 : $condition.hashCode());
            return result;
        }
        
        @Override
        public String toString() {
            return "Requests.TraceArguments(classPattern=" + this.getClassPattern() + ", methodPattern=" + this.getMethodPattern()
                    + ", condition=" + this.getCondition() + ")";
        }
    }
    
    /**
     * Stack命令参数
     */
    public static class StackArguments extends Arguments {
        
        private String classPattern;
        private String methodPattern;
        
        public StackArguments() {}
        
        public String getClassPattern() {
            return classPattern;
        }
        
        public String getMethodPattern() {
            return methodPattern;
        }
        
        public void setClassPattern(String classPattern) {
            this.classPattern = classPattern;
        }
        
        public void setMethodPattern(String methodPattern) {
            this.methodPattern = methodPattern;
        }
        
        /**
         * Only the two patterns take part, each compared null-safely.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof StackArguments)) {
                return false;
            }
            final StackArguments other = (StackArguments) o;
            if (!other.canEqual((Object) this)) {
                return false;
            }
            final Object this$classPattern = this.getClassPattern();
            final Object other$classPattern = other.getClassPattern();
            if (this$classPattern == null ? other$classPattern != null : !this$classPattern.equals(other$classPattern)) {
                return false;
            }
            final Object this$methodPattern = this.getMethodPattern();
            final Object other$methodPattern = other.getMethodPattern();
            if (this$methodPattern == null ? other$methodPattern != null : !this$methodPattern.equals(other$methodPattern)) {
                return false;
            }
            return true;
        }
        
        protected boolean canEqual(Object other) {
            return other instanceof StackArguments;
        }
        
        /**
         * Two nulls give 1*59+43=102, then 102*59+43=6061.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $classPattern = this.getClassPattern();
            result = result * PRIME + ($classPattern == null ? 43 : $classPattern.hashCode());
            final Object $methodPattern = this.getMethodPattern();
            result = result * PRIME + ($methodPattern == null ? 43 : $methodPattern.hashCode());
            return result;
        }
        
        /**
         * Omits the inherited job id and flag.
         */
        @Override
        public String toString() {
            return "Requests.StackArguments(classPattern=" + this.getClassPattern() + ", methodPattern="
                    + this.getMethodPattern() + ")";
        }
    }
    
    /**
     * Watch命令参数
     */
    public static class WatchArguments extends Arguments {
        
        private String classPattern;
        private String methodPattern;
        /**
         * Holds a reference to a separate mutable WatchDepths. equals and hashCode go through that
         * object's own methods, so changing it after this instance is placed in a hash-based
         * collection changes this instance's hash.
         */
        private WatchDepths watchDepths; // 四个观察点的深度
        /**
         * Package-private primitive, so it reads 0 until set and can be written directly from this
         * package.
         */
        int maxIterableElements; // 最大遍历元素数量
        int maxStringLength; // 最大字符串长度
        /**
         * Package-private like condition below, and null until set.
         */
        String expression;
        String condition;
        
        public WatchArguments() {}
        
        public String getClassPattern() {
            return classPattern;
        }
        
        public String getMethodPattern() {
            return methodPattern;
        }
        
        public WatchDepths getWatchDepths() {
            return watchDepths;
        }
        
        public int getMaxIterableElements() {
            return maxIterableElements;
        }
        
        public int getMaxStringLength() {
            return maxStringLength;
        }
        
        public String getExpression() {
            return expression;
        }
        
        public String getCondition() {
            return condition;
        }
        
        public void setClassPattern(String classPattern) {
            this.classPattern = classPattern;
        }
        
        public void setMethodPattern(String methodPattern) {
            this.methodPattern = methodPattern;
        }
        
        /**
         * Stores the given reference itself, so later changes made through the caller's reference
         * show up here.
         */
        public void setWatchDepths(WatchDepths watchDepths) {
            this.watchDepths = watchDepths;
        }
        
        /**
         * No bounds are enforced, so zero and negative values are kept as given.
         */
        public void setMaxIterableElements(int maxIterableElements) {
            this.maxIterableElements = maxIterableElements;
        }
        
        public void setMaxStringLength(int maxStringLength) {
            this.maxStringLength = maxStringLength;
        }
        
        public void setExpression(String expression) {
            this.expression = expression;
        }
        
        public void setCondition(String condition) {
            this.condition = condition;
        }
        
        /**
         * Compares the two ints by value first, then the five references null-safely. The nested
         * WatchDepths is compared field by field through its own equals.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof WatchArguments)) {
                return false;
            }
            final WatchArguments other = (WatchArguments) o;
            if (!other.canEqual((Object) this)) {
                return false;
            }
            if (this.getMaxIterableElements() != other.getMaxIterableElements()) {
                return false;
            }
            if (this.getMaxStringLength() != other.getMaxStringLength()) {
                return false;
            }
            final Object this$classPattern = this.getClassPattern();
            final Object other$classPattern = other.getClassPattern();
            if (this$classPattern == null ? other$classPattern != null : !this$classPattern.equals(other$classPattern)) {
                return false;
            }
            final Object this$methodPattern = this.getMethodPattern();
            final Object other$methodPattern = other.getMethodPattern();
            if (this$methodPattern == null ? other$methodPattern != null : !this$methodPattern.equals(other$methodPattern)) {
                return false;
            }
            final Object this$watchDepths = this.getWatchDepths();
            final Object other$watchDepths = other.getWatchDepths();
            if (this$watchDepths == null ? other$watchDepths != null : !this$watchDepths.equals(other$watchDepths)) {
                return false;
            }
            final Object this$expression = this.getExpression();
            final Object other$expression = other.getExpression();
            if (this$expression == null ? other$expression != null : !this$expression.equals(other$expression)) {
                return false;
            }
            final Object this$condition = this.getCondition();
            final Object other$condition = other.getCondition();
            if (this$condition == null ? other$condition != null : !this$condition.equals(other$condition)) {
                return false;
            }
            return true;
        }
        
        protected boolean canEqual(Object other) {
            return other instanceof WatchArguments;
        }
        
        /**
         * Ints are added directly rather than through a boxed hash. With maxIterableElements 10
         * and maxStringLength 0: 1*59+10=69, then 69*59+0=4071, before the five reference fields
         * are mixed in, each null adding 43.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + this.getMaxIterableElements();
            result = result * PRIME + this.getMaxStringLength();
            final Object $classPattern = this.getClassPattern();
            result = result * PRIME + ($classPattern == null ? 43 : $classPattern.hashCode());
            final Object $methodPattern = this.getMethodPattern();
            result = result * PRIME + ($methodPattern == null ? 43 : $methodPattern.hashCode());
            final Object $watchDepths = this.getWatchDepths();
            result = result * PRIME + ($watchDepths == null ? 43 : $watchDepths.hashCode());
            final Object $expression = this.getExpression();
            result = result * PRIME + ($expression == null ? 43 : $expression.hashCode());
            final Object $condition = this.getCondition();
            result = result * PRIME + ($condition == null ? 43 : $condition.hashCode());
            return result;
        }
        
        /**
         * Embeds WatchDepths through its own toString, or the text null when none is set.
         */
        @Override
        public String toString() {
            return "Requests.WatchArguments(classPattern=" + this.getClassPattern() + ", methodPattern="
                    + this.getMethodPattern() + ", watchDepths=" + this.getWatchDepths() + ", maxIterableElements="
                    + this.getMaxIterableElements() + ", maxStringLength=" + this.getMaxStringLength() + ", expression="
                    + this.getExpression() + ", condition=" + this.getCondition() + ")";
        }
    }
    
    /**
     * 4个观察点深度
     */
    public static class WatchDepths {
        
        /**
         * All four are package-private boxed Integers, null until set and compared by value in
         * equals.
         */
        Integer params;
        Integer returnObj;
        Integer target;
        Integer expression;
        
        public WatchDepths() {}
        
        public Integer getParams() {
            return params;
        }
        
        public Integer getReturnObj() {
            return returnObj;
        }
        
        public Integer getTarget() {
            return target;
        }
        
        public Integer getExpression() {
            return expression;
        }
        
        public void setParams(Integer params) {
            this.params = params;
        }
        
        public void setReturnObj(Integer returnObj) {
            this.returnObj = returnObj;
        }
        
        public void setTarget(Integer target) {
            this.target = target;
        }
        
        public void setExpression(Integer expression) {
            this.expression = expression;
        }
        
        /**
         * Compares the four depths null-safely. canEqual here lets a subclass that overrides it
         * refuse equality with a plain WatchDepths.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof WatchDepths)) {
                return false;
            }
            final WatchDepths other = (WatchDepths) o;
            if (!other.canEqual((Object) this)) {
                return false;
            }
            final Object this$params = this.getParams();
            final Object other$params = other.getParams();
            if (this$params == null ? other$params != null : !this$params.equals(other$params)) {
                return false;
            }
            final Object this$returnObj = this.getReturnObj();
            final Object other$returnObj = other.getReturnObj();
            if (this$returnObj == null ? other$returnObj != null : !this$returnObj.equals(other$returnObj)) {
                return false;
            }
            final Object this$target = this.getTarget();
            final Object other$target = other.getTarget();
            if (this$target == null ? other$target != null : !this$target.equals(other$target)) {
                return false;
            }
            final Object this$expression = this.getExpression();
            final Object other$expression = other.getExpression();
            if (this$expression == null ? other$expression != null : !this$expression.equals(other$expression)) {
                return false;
            }
            return true;
        }
        
        protected boolean canEqual(Object other) {
            return other instanceof WatchDepths;
        }
        
        /**
         * Integer.hashCode is the value itself. With params 2 and the rest null: 1*59+2=61,
         * 61*59+43=3642, 3642*59+43=214921, 214921*59+43=12680382.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $params = this.getParams();
            result = result * PRIME + ($params == null ? 43 : $params.hashCode());
            final Object $returnObj = this.getReturnObj();
            result = result * PRIME + ($returnObj == null ? 43 : $returnObj.hashCode());
            final Object $target = this.getTarget();
            result = result * PRIME + ($target == null ? 43 : $target.hashCode());
            final Object $expression = this.getExpression();
            result = result * PRIME + ($expression == null ? 43 : $expression.hashCode());
            return result;
        }
        
        /**
         * Null depths print as the text null.
         */
        @Override
        public String toString() {
            return "Requests.WatchDepths(params=" + this.getParams() + ", returnObj=" + this.getReturnObj() + ", target="
                    + this.getTarget() + ", expression=" + this.getExpression() + ")";
        }
    }
    
    /**
     * Jad命令参数
     */
    public static class JadArguments extends Arguments {
        
        private String classPattern;
        private String methodPattern;
        /**
         * Kept as a String and compared with String.equals, so matching is exact and
         * case-sensitive.
         */
        private String hashClassLoader;
        
        public JadArguments() {}
        
        public String getClassPattern() {
            return classPattern;
        }
        
        public String getMethodPattern() {
            return methodPattern;
        }
        
        public String getHashClassLoader() {
            return hashClassLoader;
        }
        
        public void setClassPattern(String classPattern) {
            this.classPattern = classPattern;
        }
        
        public void setMethodPattern(String methodPattern) {
            this.methodPattern = methodPattern;
        }
        
        public void setHashClassLoader(String hashClassLoader) {
            this.hashClassLoader = hashClassLoader;
        }
        
        /**
         * Compares the three strings null-safely in declaration order, ignoring jobId and
         * tranzient.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof JadArguments)) {
                return false;
            }
            final JadArguments other = (JadArguments) o;
            if (!other.canEqual((Object) this)) {
                return false;
            }
            final Object this$classPattern = this.getClassPattern();
            final Object other$classPattern = other.getClassPattern();
            if (this$classPattern == null ? other$classPattern != null : !this$classPattern.equals(other$classPattern)) {
                return false;
            }
            final Object this$methodPattern = this.getMethodPattern();
            final Object other$methodPattern = other.getMethodPattern();
            if (this$methodPattern == null ? other$methodPattern != null : !this$methodPattern.equals(other$methodPattern)) {
                return false;
            }
            final Object this$hashClassLoader = this.getHashClassLoader();
            final Object other$hashClassLoader = other.getHashClassLoader();
            if (this$hashClassLoader == null ? other$hashClassLoader != null : !this$hashClassLoader.equals(other$hashClassLoader)) {
                return false;
            }
            return true;
        }
        
        protected boolean canEqual(Object other) {
            return other instanceof JadArguments;
        }
        
        /**
         * Mixes the same three strings as equals, each null counting as 43.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $classPattern = this.getClassPattern();
            result = result * PRIME + ($classPattern == null ? 43 : $classPattern.hashCode());
            final Object $methodPattern = this.getMethodPattern();
            result = result * PRIME + ($methodPattern == null ? 43 : $methodPattern.hashCode());
            final Object $hashClassLoader = this.getHashClassLoader();
            result = result * PRIME + ($hashClassLoader == null ? 43 : $hashClassLoader.hashCode());
            return result;
        }
        
        @Override
        public String toString() {
            return "Requests.JadArguments(classPattern=" + this.getClassPattern() + ", methodPattern="
                    + this.getMethodPattern() + ", hashClassLoader=" + this.getHashClassLoader() + ")";
        }
    }
    
    /**
     * VmTool命令参数
     */
    public static class VmToolArguments extends Arguments {
        
        private String classPattern;
        private String hashClassLoader;
        /**
         * Boxed, so null means unset and stays distinct from index 0.
         */
        private Integer instanceIndex;
        private String filedName;
        
        public VmToolArguments() {}
        
        public String getClassPattern() {
            return classPattern;
        }
        
        public String getHashClassLoader() {
            return hashClassLoader;
        }
        
        public Integer getInstanceIndex() {
            return instanceIndex;
        }
        
        public String getFiledName() {
            return filedName;
        }
        
        public void setClassPattern(String classPattern) {
            this.classPattern = classPattern;
        }
        
        public void setHashClassLoader(String hashClassLoader) {
            this.hashClassLoader = hashClassLoader;
        }
        
        public void setInstanceIndex(Integer instanceIndex) {
            this.instanceIndex = instanceIndex;
        }
        
        public void setFiledName(String filedName) {
            this.filedName = filedName;
        }
        
        /**
         * Compares instanceIndex before the string fields. The order only decides how soon a
         * mismatch returns, not the result.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof VmToolArguments)) {
                return false;
            }
            final VmToolArguments other = (VmToolArguments) o;
            if (!other.canEqual((Object) this)) {
                return false;
            }
            final Object this$instanceIndex = this.getInstanceIndex();
            final Object other$instanceIndex = other.getInstanceIndex();
            if (this$instanceIndex == null ? other$instanceIndex != null : !this$instanceIndex.equals(other$instanceIndex)) {
                return false;
            }
            final Object this$classPattern = this.getClassPattern();
            final Object other$classPattern = other.getClassPattern();
            if (this$classPattern == null ? other$classPattern != null : !this$classPattern.equals(other$classPattern)) {
                return false;
            }
            final Object this$hashClassLoader = this.getHashClassLoader();
            final Object other$hashClassLoader = other.getHashClassLoader();
            if (this$hashClassLoader == null ? other$hashClassLoader != null : !this$hashClassLoader.equals(other$hashClassLoader)) {
                return false;
            }
            final Object this$filedName = this.getFiledName();
            final Object other$filedName = other.getFiledName();
            if (this$filedName == null ? other$filedName != null : !this$filedName.equals(other$filedName)) {
                return false;
            }
            return true;
        }
        
        protected boolean canEqual(Object other) {
            return other instanceof VmToolArguments;
        }
        
        /**
         * Mixes instanceIndex first, matching the order in equals. Reordering these steps changes
         * the numbers produced but keeps them consistent with equals.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $instanceIndex = this.getInstanceIndex();
            result = result * PRIME + ($instanceIndex == null ? 43 : $instanceIndex.hashCode());
            final Object $classPattern = this.getClassPattern();
            result = result * PRIME + ($classPattern == null ? 43 : $classPattern.hashCode());
            final Object $hashClassLoader = this.getHashClassLoader();
            result = result * PRIME + ($hashClassLoader == null ? 43 : $hashClassLoader.hashCode());
            final Object $filedName = this.getFiledName();
            result = result * PRIME + ($filedName == null ? 43 : $filedName.hashCode());
            return result;
        }
        
        /**
         * Prints fields in declaration order, which differs from the order used by equals and
         * hashCode, and leaves out the inherited fields.
         */
        @Override
        public String toString() {
            return "Requests.VmToolArguments(classPattern=" + this.getClassPattern() + ", hashClassLoader="
                    + this.getHashClassLoader() + ", instanceIndex=" + this.getInstanceIndex() + ", filedName="
                    + this.getFiledName() + ")";
        }
    }
}
