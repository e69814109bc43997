package com.zenberel.delivery.model;

/**
 * The bank details the courier edits: the bank's id (BIC) and the account number.
 */
public class BankInfo {
    private String bankId;
    private String bankAccount;

    public BankInfo() {
    }

    public BankInfo(BankInfo other) {
        this.bankId = other.bankId;
        this.bankAccount = other.bankAccount;
    }

    public String getBankId() {
        return bankId;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }
}
