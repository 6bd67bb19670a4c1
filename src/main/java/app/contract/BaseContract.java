package app.contract;

/** Common type of contracts. */
public interface BaseContract {
}
