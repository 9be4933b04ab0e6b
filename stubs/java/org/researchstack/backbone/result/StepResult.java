// Stand-in for ResearchStack (not served): the answer of one step, kept under the key "answer".
package org.researchstack.backbone.result;

import org.researchstack.backbone.step.Step;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class StepResult<T> implements Serializable {
    public static final String DEFAULT_KEY = "answer";

    private final Map<String, T> results = new LinkedHashMap<>();

    public StepResult(Step step) {
    }

    public T getResult() {
        return results.get(DEFAULT_KEY);
    }

    public void setResult(T result) {
        results.put(DEFAULT_KEY, result);
    }

    public Map<String, T> getResults() {
        return results;
    }
}
