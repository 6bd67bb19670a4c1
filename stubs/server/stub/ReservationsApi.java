package stub;

class ReservationsApi {

    static void register(CenterServer s) {
    }
}
