/*
 * JAXB-mapped body for token creation: the client sends a label and an optional expiration in
 * days, and the server fills in the generated token as passwordValue before sending the same
 * object back.
 */
package com.zensavia.jira.tokens.endpoint;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class LabelPassPair {
    @XmlElement
    private String label;

    @XmlElement
    private String passwordValue;

    @XmlElement
    private Integer expiration;

    /**
     * Lets the JAXB binding create instances reflectively; no code shown here calls it.
     */
    @SuppressWarnings("unused")
    private LabelPassPair() {
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    String getPasswordValue() {
        return passwordValue;
    }

    void setPasswordValue(String passwordValue) {
        this.passwordValue = passwordValue;
    }

    public Integer getExpiration() {
        return expiration;
    }

    public void setExpiration(Integer expiration) {
        this.expiration = expiration;
    }
}
