/*
 * Thrown when a VisitLifecycleEvent cannot be applied in the current VisitLifecycleState.
 */
package com.velteren.field.domain

class InvalidVisitLifecycleTransitionException(
    val current: VisitLifecycleState,
    val event: VisitLifecycleEvent,
) : IllegalStateException("Cannot apply $event while visit is $current")
