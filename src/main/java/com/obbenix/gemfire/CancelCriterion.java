package com.obbenix.gemfire;

/**
 * CancelCriterion tells the work of a DistributionManager whether it is being
 * cancelled. Nothing asks it yet.
 *
 */
public class CancelCriterion {
}
