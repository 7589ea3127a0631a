package kd.bos.armor.core.slots.block.flow;

import kd.bos.armor.core.slots.block.AbstractRule;

/**
 * Stand-in for the flow-control system's rate rule: the allowed count.
 */
public class FlowRule extends AbstractRule {

    public double count;
}
