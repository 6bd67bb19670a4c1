package stub;

class AccountApi {

    static void register(CenterServer s) {
    }
}
