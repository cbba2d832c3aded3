package com.belnodex.smartnet.pojo.plans.auto_selection;

/**
 * The plan service's answer for a number's first five digits:
 * {"result": {"data": {"operators": "AIRTEL", "circle": "Delhi NCR"}}}, data null when unknown.
 */
public class AutoOperatorSelection {

    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {

        private Data data;

        public Data getData() {
            return data;
        }
    }

    public static class Data {

        private String operators;
        private String circle;

        public String getOperators() {
            return operators;
        }

        public String getCircle() {
            return circle;
        }
    }
}
