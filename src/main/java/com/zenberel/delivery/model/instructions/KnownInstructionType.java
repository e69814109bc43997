/*
 * Lists the standard instruction keys; Instructions.getKnownInstruction matches each label against
 * stored keys, ignoring case.
 */
package com.zenberel.delivery.model.instructions;

public enum KnownInstructionType {
    HOW_TO_GET_SNILS("how_to_get_snils"),
    HOW_TO_GET_INN("how_to_get_inn"),
    HOW_TO_MAKE_PHOTO("how_to_make_photo");


    String label;
    KnownInstructionType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
