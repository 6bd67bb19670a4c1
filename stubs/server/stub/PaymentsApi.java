package stub;

class PaymentsApi {

    static void register(CenterServer s) {
    }
}
