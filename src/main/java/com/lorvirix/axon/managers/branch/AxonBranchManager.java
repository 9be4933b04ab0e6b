package com.lorvirix.axon.managers.branch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorvirix.axon.model.step.StepType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;

/**
 * Chooses a task's next step from its branches (`c_branches`), each
 * {"c_step": id, "c_condition": "=" | "!=" | "<" | "<=" | ">" | ">=", "c_answer": value, "c_next_step": id}
 * (condition "=" when absent): after step c_step, an answer that meets the condition leads to
 * c_next_step. The first branch that matches wins; numeric steps compare as numbers, others as text.
 */
public class AxonBranchManager implements Serializable {
    private final List<String> stepIdentifiers;
    private final List<StepType> stepTypes;
    private final List<String[]> branches = new ArrayList<>();

    public AxonBranchManager(List<String> stepIdentifiers, List<StepType> stepTypes, List<JsonObject> branches) {
        this.stepIdentifiers = new ArrayList<>(stepIdentifiers);
        this.stepTypes = new ArrayList<>(stepTypes);
        for (JsonObject branch : branches) {
            this.branches.add(new String[]{text(branch, "c_step"), text(branch, "c_condition"), text(branch, "c_answer"), text(branch, "c_next_step")});
        }
    }

    private static String text(JsonObject branch, String property) {
        JsonElement value = branch.get(property);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** The step that a branch leads to after the given one, or null to go on in order. */
    public String getNextStepIdentifier(String stepIdentifier, TaskResult result) {
        StepResult stepResult = result.getStepResult(stepIdentifier);
        Object answer = stepResult == null ? null : stepResult.getResult();
        int index = stepIdentifiers.indexOf(stepIdentifier);
        boolean numeric = index >= 0 && stepTypes.get(index) == StepType.Numeric;
        for (String[] branch : branches) {
            if (stepIdentifier.equals(branch[0]) && answer != null && branch[2] != null && meets(answer.toString(), branch[1], branch[2], numeric)) {
                return branch[3];
            }
        }
        return null;
    }

    private static boolean meets(String answer, String condition, String value, boolean numeric) {
        int order;
        try {
            order = numeric ? Double.compare(Double.parseDouble(answer), Double.parseDouble(value)) : answer.compareTo(value);
        } catch (NumberFormatException e) {
            return false;
        }
        switch (condition == null ? "=" : condition) {
            case "!=": return order != 0;
            case "<": return order < 0;
            case "<=": return order <= 0;
            case ">": return order > 0;
            case ">=": return order >= 0;
            case "=": return order == 0;
            default: return false;
        }
    }
}
