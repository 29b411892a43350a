// Stand-in for Vault's API (stubs/): only the members the plug-in calls.
package net.milkbowl.vault.economy;

/** The outcome of a transaction: errorMessage is null when it succeeded. */
public class EconomyResponse {
    public final double amount;
    public final double balance;
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.errorMessage = errorMessage;
    }
}
