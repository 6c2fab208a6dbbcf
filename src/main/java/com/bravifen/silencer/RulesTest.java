/*
 * Holds a number and a rule name as a pair, and returns the number as text.
 */
package com.bravifen.silencer;

public class RulesTest {
    public RulesTest(int itemNumber, String ruleName){
        this.itemNumber = itemNumber;
        this.ruleName = ruleName;
    }

    private Integer itemNumber;
    public String getItemNumber() {
        return itemNumber.toString();
    }
    public String getRuleName() {
        return ruleName;
    }

    private String ruleName;
}
