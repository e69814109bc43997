/*
 * Collects Instruction objects keyed by their key. They are built from a JSON array through
 * Instruction.fromJson and looked up either by exact key or by a KnownInstructionType label.
 */
package com.zenberel.delivery.model.instructions;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class Instructions implements Serializable {

    private static final long serialVersionUID = 4951471080564351328L;
    /**
     * A later instruction with the same key replaces the earlier one, since addInstruction puts by
     * key.
     */
    private HashMap<String, Instruction> instructionsHashMap = new HashMap<String, Instruction>();

    /**
     * get instruction by key, use [KnownInstructionType].getLabel() for standard instructions
     */
    public Instruction getInstruction(String key) {
        return instructionsHashMap.get(key);
    }


    /**
     * Scans every entry and compares keys ignoring case, so a stored key "HOW_TO_GET_INN" matches
     * the label "how_to_get_inn"; returns null when nothing matches.
     */
    public Instruction getKnownInstruction(KnownInstructionType knownInstructionType) {
        for (Map.Entry<String, Instruction> instructionEntry : instructionsHashMap.entrySet()) {
            if (knownInstructionType.getLabel().equalsIgnoreCase(instructionEntry.getKey())) {
                return instructionEntry.getValue();
            }
        }
        return null;
    }

    public void addInstruction(Instruction instruction) {
        instructionsHashMap.put(instruction.getKey(), instruction);
    }

    /**
     * An array element that is not an object makes getJSONObject throw, and that exception goes to
     * the caller.
     */
    public static Instructions fromJson(JSONArray json) throws JSONException {
        Instructions result = new Instructions();
        for (int i = 0; i < json.length(); i++) {
            Instruction instr = Instruction.fromJson(json.getJSONObject(i));
            // Entries that failed to parse are skipped
            if (instr != null) {
                result.addInstruction(instr);
            }
        }
        return result;
    }
}
