package com.zenvenix.filter;

/**
 * One method in the InvokeAnnotation cache, with the annotations of its arguments; entries of a
 * class are chained through next.
 */
class MethodEntry
{
    /**
     * className and methodSig are changed in place by InvokeAnnotation.retarget.
     */
    String className;
    String methodName;
    String methodSig;
    InvokeAnnotation annotationList;
    MethodEntry next;

    MethodEntry(String className, String methodName, String methodSig, InvokeAnnotation annotationList)
    {
        this.className = className;
        this.methodName = methodName;
        this.methodSig = methodSig;
        this.annotationList = annotationList;
    }
}
