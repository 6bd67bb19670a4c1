package stub;

class QrApi {

    static void register(CenterServer s) {
    }
}
