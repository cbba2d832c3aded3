package com.belnodex.smartnet.pojo.plans;

import java.util.List;

/**
 * The plan service's plans of an operator in a circle:
 * {"plans": [{"amount": "199", "validity": "28 days", "description": "..."}]}.
 */
public class RechargePlans {

    private List<Plan> plans;

    public List<Plan> getPlans() {
        return plans;
    }

    public static class Plan {

        private String amount;
        private String validity;
        private String description;

        public String getAmount() {
            return amount;
        }

        @Override
        public String toString() {
            return "Rs " + amount + "  " + validity + "\n" + description;
        }
    }
}
