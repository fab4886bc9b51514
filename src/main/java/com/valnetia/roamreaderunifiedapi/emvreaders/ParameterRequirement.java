/*
 * Pairs a parameter with whether findMissingParameter demands it; lacking equals and hashCode,
 * instances in a HashSet compare by identity.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;

final class ParameterRequirement {
    private Parameter parameter;
    private boolean required;

    public ParameterRequirement(Parameter parameter, boolean required) {
        this.parameter = parameter;
        this.required = required;
    }

    public Parameter getParameter() {
        return parameter;
    }

    public boolean isRequired() {
        return required;
    }
}
