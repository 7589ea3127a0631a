package kd.bos.armor.core.slots.block.degrade;

import kd.bos.armor.core.slots.block.AbstractRule;

/**
 * Stand-in for the flow-control system's degrade rule: the threshold that trips it.
 */
public class DegradeRule extends AbstractRule {

    public double count;
}
