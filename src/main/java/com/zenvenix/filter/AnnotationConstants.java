package com.zenvenix.filter;

/**
 * The annotation flag bits of InsnNote and InvokeAnnotation; their users spell them as literals.
 */
interface AnnotationConstants
{
}
