package kd.bos.armor.core.slots.block;

/**
 * Stand-in for the flow-control system's rule: the resource it guards.
 */
public abstract class AbstractRule {

    public String resource;
}
