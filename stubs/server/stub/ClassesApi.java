package stub;

class ClassesApi {

    static void register(CenterServer s) {
    }
}
