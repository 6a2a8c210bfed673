package kd.bos.armor.core;

import kd.bos.armor.core.slots.block.AbstractRule;

/**
 * A call refused by the armor: the rule that refused it (null when none is known).
 */
public class ArmorException extends RuntimeException {
    private static final long serialVersionUID = 2690487356395421431L;

    private final transient AbstractRule rule;

    public ArmorException(String message, AbstractRule rule) {
        super(message);
        this.rule = rule;
    }

    public AbstractRule getRule() {
        return rule;
    }
}
