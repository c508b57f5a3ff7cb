// The fixed lists the reseller stand-in (ResellerServer) offers: countries and their operators,
// data package operators and packages, bill providers, prepaid card operators and card amounts.
// Plain data of the stand-in, for running and testing the app on 127.0.0.1.
package com.lorrania.stub;

final class Catalog {

    private Catalog() {
    }

    // International top-up: {id, name, dial code (digits, no "+")}.
    static final String[][] COUNTRIES = {
            {"1", "United Kingdom", "44"},
            {"2", "India", "91"},
            {"3", "Malaysia", "60"},
            {"4", "Saudi Arabia", "966"},
            {"5", "United Arab Emirates", "971"},
    };

    // Operators of each country: {country id, code, name, national number length}.
    static final String[][] COUNTRY_OPERATORS = {
            {"1", "GB-EE", "EE", "10"},
            {"1", "GB-VF", "Vodafone UK", "10"},
            {"1", "GB-O2", "O2 UK", "10"},
            {"2", "IN-AT", "Airtel India", "10"},
            {"2", "IN-JI", "Jio", "10"},
            {"2", "IN-VI", "Vi India", "10"},
            {"3", "MY-MX", "Maxis", "9"},
            {"3", "MY-CL", "Celcom", "9"},
            {"3", "MY-DG", "Digi", "9"},
            {"4", "SA-ST", "STC", "9"},
            {"4", "SA-MB", "Mobily", "9"},
            {"5", "AE-ET", "Etisalat", "9"},
            {"5", "AE-DU", "du", "9"},
    };

    // Local operators (data packages and prepaid cards): {id, name}.
    static final String[][] OPERATORS = {
            {"1", "Grameenphone"},
            {"2", "Robi"},
            {"3", "Banglalink"},
            {"4", "Teletalk"},
    };

    // Data packages of every local operator: {title, amount}.
    static final String[][] PACKAGES = {
            {"500 MB, 3 days", "49"},
            {"1 GB, 7 days", "99"},
            {"3 GB, 30 days", "299"},
            {"10 GB, 30 days", "699"},
    };

    // Card amounts of every local operator; an amount's id is "<operator id>_<amount>".
    static final String[] CARD_AMOUNTS = {"20", "50", "100", "300", "500"};

    // Bill providers: {code, name}.
    static final String[][] PROVIDERS = {
            {"ELEC", "City Electricity"},
            {"GAS", "Gas Distribution"},
            {"WATER", "Water Supply"},
            {"NET", "Home Internet"},
            {"TV", "Cable TV"},
    };

    static String[] find(String[][] rows, int column, String value) {
        for (String[] row : rows) {
            if (row[column].equals(value)) {
                return row;
            }
        }
        return null;
    }
}
