package kd.bos.armor.core;

import kd.bos.armor.core.slots.block.AbstractRule;

/**
 * Stand-in for the flow-control system's refusal: names the rule that blocked a call.
 */
public class ArmorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final transient AbstractRule rule;

    public ArmorException(String message, AbstractRule rule) {
        super(message);
        this.rule = rule;
    }

    public AbstractRule getRule() {
        return rule;
    }
}
