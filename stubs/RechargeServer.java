/*
 * STAND-IN: a small replacement for the recharge server and the plan service, which can't be had
 * here. It is not the real server: it keeps users, balances, operators and recharges in memory and
 * answers ServiceCallApi's calls from them.
 *
 *   java stubs/RechargeServer.java [port] [--settle SECONDS]
 *
 * port defaults to 8080 (the app's default base URLs); a recharge stays Pending for --settle
 * seconds (default 60) and then counts as Success.
 *
 * POST /request   form fields appid, source, userid, password, pin, request[, refid, date, time]:
 *                 one text command, a plain-text reply (CB, GIVEOPERATORS, recharges, CR, SENDPENDING,
 *                 SC, SB, CW, ST). The app id is not checked.
 * GET /plan/operator?number=NNNNN                  operator and circle of a number's first five digits
 * GET /plan/plans?operator=NAME&circle=CIRCLE      an operator's plans in a circle
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps users, operators, recharges and seen reference ids in memory and answers form commands
 * through the synchronized handle method. That method checks the user id, password and pin, then
 * rejects a refid already used by that user, then tries the fixed commands before trying each
 * operator code as a prefix in list order. A recharge's Pending or Success status is worked out
 * each time it is read, from its creation time and settleMillis.
 */
public class RechargeServer {

    static class User {
        final String id, name, mobile, parent;
        String password, pin;
        double balance;

        User(String id, String name, String mobile, String parent, String password, String pin, double balance) {
            this.id = id; this.name = name; this.mobile = mobile; this.parent = parent;
            this.password = password; this.pin = pin; this.balance = balance;
        }
    }

    static class Operator {
        final String type, name, code;
        final double min, max;

        Operator(String type, String name, String code, double min, double max) {
            this.type = type; this.name = name; this.code = code; this.min = min; this.max = max;
        }
    }

    static class Recharge {
        final String ref, userId, number, amount, date, time;
        final long created;

        Recharge(String ref, String userId, String number, String amount, long created) {
            this.ref = ref; this.userId = userId; this.number = number; this.amount = amount; this.created = created;
            this.date = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date(created));
            this.time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(created));
        }
    }

    static final double TRANSFER_LIMIT = 10000;

    final Map<String, User> users = new LinkedHashMap<>();
    final List<Operator> operators = new ArrayList<>();
    final List<Recharge> recharges = new ArrayList<>();
    final Set<String> requestIds = new HashSet<>();
    final Map<String, String[]> numberingPlan = new HashMap<>();
    final Map<String, String[][]> plans = new HashMap<>();
    final long settleMillis;
    final Random random = new Random();
    int nextUser = 1003;
    int nextRef = 100001;

    RechargeServer(long settleMillis) {
        this.settleMillis = settleMillis;
        addUser(new User("M1001", "Retailer", "9810000001", "", "pass123", "1234", 5000));
        addUser(new User("M1002", "Downline", "9810000002", "M1001", "pass456", "5678", 500));

        String[][] ops = {
                {"M", "AIRTEL", "RA", "10", "5000"}, {"M", "VODAFONE", "RV", "10", "5000"}, {"M", "IDEA", "RI", "10", "5000"},
                {"M", "BSNL", "RB", "10", "3000"}, {"M", "JIO", "RJ", "19", "5000"}, {"M", "MTNL", "RM", "10", "2000"},
                {"D", "AIRTEL DIGITAL TV", "DA", "100", "10000"}, {"D", "DISH TV", "DD", "100", "10000"},
                {"D", "TATA SKY", "DT", "100", "10000"}, {"D", "SUN DIRECT", "DS", "100", "10000"},
                {"P", "AIRTEL POSTPAID", "PA", "50", "50000"}, {"P", "VODAFONE POSTPAID", "PV", "50", "50000"},
                {"P", "BSNL POSTPAID", "PB", "50", "50000"},
                {"UTILITY", "BSES RAJDHANI", "EB", "10", "99999"}, {"UTILITY", "MSEDCL ELECTRICITY", "EM", "10", "99999"},
                {"UTILITY", "MAHANAGAR GAS", "GM", "10", "99999"}};
        for (String[] op : ops) {
            operators.add(new Operator(op[0], op[1], op[2], Double.parseDouble(op[3]), Double.parseDouble(op[4])));
        }

        String[][] series = {
                {"9810", "AIRTEL", "Delhi NCR"}, {"9811", "VODAFONE", "Delhi NCR"}, {"9868", "MTNL", "Delhi NCR"},
                {"9820", "VODAFONE", "Mumbai"}, {"9892", "AIRTEL", "Mumbai"}, {"9890", "IDEA", "Maharashtra Goa"},
                {"9840", "AIRTEL", "Chennai"}, {"9845", "AIRTEL", "Karnataka"}, {"9434", "BSNL", "West Bengal"},
                {"9447", "BSNL", "Kerala"}, {"7000", "JIO", "Madhya Pradesh Chhattisgarh"}, {"8800", "AIRTEL", "Delhi NCR"},
                {"7021", "JIO", "Mumbai"}, {"9826", "IDEA", "Madhya Pradesh Chhattisgarh"}};
        for (String[] s : series) {
            numberingPlan.put(s[0], new String[]{s[1], s[2]});
        }

        String[][] common = {{"19", "2 days", "Data 1GB"}, {"149", "28 days", "Unlimited calls, 1GB/day"},
                {"299", "28 days", "Unlimited calls, 2GB/day, 100 SMS/day"}, {"719", "84 days", "Unlimited calls, 1.5GB/day"},
                {"2999", "365 days", "Unlimited calls, 2.5GB/day"}};
        for (Operator op : operators) {
            if (op.type.equals("M")) {
                List<String[]> list = new ArrayList<>();
                for (String[] plan : common) {
                    if (Double.parseDouble(plan[0]) >= op.min && Double.parseDouble(plan[0]) <= op.max) {
                        list.add(plan);
                    }
                }
                plans.put(op.name, list.toArray(new String[0][]));
            }
        }
    }

    void addUser(User user) {
        users.put(user.id, user);
    }

    // ---- the recharge server ----

    synchronized String handle(Map<String, String> form) {
        User user = users.get(form.getOrDefault("userid", ""));
        if (user == null || !user.password.equals(form.get("password")) || !user.pin.equals(form.get("pin"))) {
            return "Invalid Credentials";
        }
        String refId = form.get("refid");
        if (refId != null && !requestIds.add(user.id + "/" + refId)) {
            return "Invalid Reference-Duplicate";
        }
        String request = form.getOrDefault("request", "").trim();
        if (request.equals("CB")) {
            return "Your current Balance is " + money(user.balance) + " Rs";
        }
        if (request.equals("GIVEOPERATORS")) {
            StringJoiner lines = new StringJoiner("\r\n");
            for (Operator op : operators) {
                lines.add(op.type + ":" + op.name + "," + op.code);
            }
            return lines.toString();
        }
        if (request.equals("SENDPENDING")) {
            return records(user, null);
        }
        if (request.startsWith("CR")) {
            return records(user, request.substring(2).trim());
        }
        if (request.startsWith("SC ")) {
            return addDownline(user, request.substring(3));
        }
        if (request.startsWith("SB ")) {
            return downlineBalance(user, request.substring(3).trim());
        }
        if (request.startsWith("CW")) {
            return changePassword(user, request.substring(2));
        }
        if (request.startsWith("ST ")) {
            return transfer(user, request);
        }
        for (Operator op : operators) {
            if (request.startsWith(op.code)) {
                return recharge(user, op, request.substring(op.code.length()));
            }
        }
        return "Invalid Request";
    }

    String recharge(User user, Operator op, String rest) {
        String number;
        String amount;
        if (op.type.equals("UTILITY")) {
            // <consumer>,[<state>,][<name>,][<from>TO<to>] with no trailing comma, then A<amount>
            Matcher m = Pattern.compile("^([^,]+?)(?:,(.*))?A(\\d+(?:\\.\\d+)?)$").matcher(rest);
            if (!m.matches()) {
                return "Invalid Request";
            }
            number = m.group(1);
            amount = m.group(3);
        } else {
            Matcher m = Pattern.compile("^(\\d+)a(\\d+(?:\\.\\d+)?)$").matcher(rest);
            if (!m.matches()) {
                return "Invalid Request";
            }
            number = m.group(1);
            amount = m.group(2);
            boolean mobile = op.type.equals("M") || op.type.equals("P");
            if (mobile ? number.length() != 10 : number.length() < 6) {
                return "Invalid Number";
            }
        }
        double value = Double.parseDouble(amount);
        if (value < op.min || value > op.max) {
            return "RECHARGE VALUE NOT ACCEPTED FOR SELECTED OPERATOR";
        }
        if (value > user.balance) {
            return "Insufficient balance for this recharge";
        }
        user.balance -= value;
        Recharge recharge = new Recharge("R" + nextRef++, user.id, number, amount, System.currentTimeMillis());
        recharges.add(recharge);
        return "REQUEST ACCEPTED ref=" + recharge.ref;
    }

    String status(Recharge recharge) {
        return System.currentTimeMillis() - recharge.created >= settleMillis ? "Success" : "Pending";
    }

    /** The user's recharges for a number or ref (all Pending ones when key is null), newest first. */
    String records(User user, String key) {
        StringJoiner records = new StringJoiner(";");
        for (int i = recharges.size() - 1; i >= 0; i--) {
            Recharge r = recharges.get(i);
            boolean wanted = key == null ? status(r).equals("Pending") : (r.number.equals(key) || r.ref.equals(key));
            if (r.userId.equals(user.id) && wanted) {
                records.add(r.date + " " + r.time + " " + r.number + " " + r.amount + " " + status(r));
            }
        }
        return records.length() == 0 ? "Number not found" : records.toString();
    }

    String addDownline(User user, String nameAndNumber) {
        String[] parts = nameAndNumber.split(",");
        if (parts.length != 2 || parts[0].trim().isEmpty() || !parts[1].trim().matches("\\d{10}")) {
            return "Invalid name or mobile number";
        }
        for (User other : users.values()) {
            if (other.mobile.equals(parts[1].trim())) {
                return "Mobile number " + other.mobile + " is already registered";
            }
        }
        User added = new User("M" + nextUser++, parts[0].trim(), parts[1].trim(), user.id,
                String.valueOf(10000 + random.nextInt(90000)), String.valueOf(1000 + random.nextInt(9000)), 0);
        addUser(added);
        return "User " + added.name + " added with ID " + added.id + ", password " + added.password + " and PIN " + added.pin;
    }

    String downlineBalance(User user, String id) {
        User other = users.get(id);
        if (other == null) {
            return "Invalid User ID";
        }
        if (!other.parent.equals(user.id)) {
            return id + " is not in your downline";
        }
        return "Balance of " + id + " (" + other.name + ") is " + money(other.balance) + " Rs";
    }

    String changePassword(User user, String words) {
        String[] parts = words.split(" ");
        if (parts.length != 3 || !parts[0].equals(user.password)) {
            return "Old password is wrong";
        }
        if (!parts[1].equals(parts[2])) {
            return "New password and confirmation differ";
        }
        if (parts[1].length() < 5) {
            return "New password is too short";
        }
        user.password = parts[1];
        return "Password changed successfully";
    }

    String transfer(User user, String request) {
        Matcher m = Pattern.compile("^ST (\\S+)A(\\d+(?:\\.\\d+)?)P(\\d+)$").matcher(request);
        if (!m.matches()) {
            return "Invalid Request";
        }
        User to = users.get(m.group(1));
        double amount = Double.parseDouble(m.group(2));
        if (!user.pin.equals(m.group(3))) {
            return "PIN Error, please check your PIN";
        }
        if (to == null || to == user) {
            return "Invalid User ID " + m.group(1);
        }
        if (amount <= 0 || amount > TRANSFER_LIMIT) {
            return "Transfer amount cannot be zero or more than " + money(TRANSFER_LIMIT);
        }
        if (amount > user.balance) {
            return "Insufficient balance in your wallet";
        }
        user.balance -= amount;
        to.balance += amount;
        // The app reads the new balance as the 11th word.
        return "Rs " + money(amount) + " Transferred to " + to.id + " successfully. Your new balance is " + money(user.balance) + " Rs";
    }

    // ---- the plan service ----

    String operatorOf(String number) {
        String[] found = number == null || number.length() < 4 ? null : numberingPlan.get(number.substring(0, 4));
        if (found == null) {
            return "{\"result\":{\"data\":null}}";
        }
        return "{\"result\":{\"data\":{\"operators\":" + json(found[0]) + ",\"circle\":" + json(found[1]) + "}}}";
    }

    String plansOf(String operator, String circle) {
        StringJoiner list = new StringJoiner(",", "{\"plans\":[", "]}");
        String[][] offered = circle == null || circle.isEmpty() ? null : plans.get(operator);
        if (offered != null) {
            for (String[] plan : offered) {
                list.add("{\"amount\":" + json(plan[0]) + ",\"validity\":" + json(plan[1]) + ",\"description\":" + json(plan[2] + " (" + circle + ")") + "}");
            }
        }
        return list.toString();
    }

    // ---- plumbing ----

    static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static Map<String, String> parse(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    static void reply(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        long settleSeconds = 60;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--settle")) {
                settleSeconds = Long.parseLong(args[++i]);
            } else {
                port = Integer.parseInt(args[i]);
            }
        }
        RechargeServer server = new RechargeServer(settleSeconds * 1000);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/request", exchange -> {
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String answer = server.handle(form);
            System.out.println(form.get("userid") + " " + form.get("request") + " -> " + answer.replace("\r\n", " | "));
            reply(exchange, "text/plain", answer);
        });
        http.createContext("/plan/operator", exchange ->
                reply(exchange, "application/json", server.operatorOf(parse(exchange.getRequestURI().getRawQuery()).get("number"))));
        http.createContext("/plan/plans", exchange -> {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            reply(exchange, "application/json", server.plansOf(query.get("operator"), query.get("circle")));
        });
        http.start();
        System.out.println("Stand-in recharge server and plan service on http://127.0.0.1:" + port + "/ (recharges settle after "
                + settleSeconds + " s)");
    }
}
