package kd.fi.ai.event;

import kd.bos.entity.property.BasedataProp;

/**
 * A field of an event model that refers to another event model; its complex type is named by
 * that model's number.
 */
public class AiEventProp extends BasedataProp {
    /**
     * Adds nothing to BasedataProp; only its distinct class sets it apart.
     */
    private static final long serialVersionUID = 1L;
}
