/*
 * Holds the logged-in person's profile as plain values: each setter stores exactly what it
 * receives and each getter returns it unchanged, with no checks or conversions, so a caller that
 * needs a value in another form converts it itself.
 */
package app.model;

/**
 * The logged-in person, filled by JsonParser.readUser. Consents are the texts "true"/"false" as
 * the server sends them.
 */
public class UserSession {
    /**
     * code, installationId and externalKey are public and have no accessors, so callers assign and
     * read them directly.
     */
    public int code;
    public int installationId;
    public String externalKey;

    private int personId;
    /**
     * contact can be set but has no getter here, so nothing in this class reads it back.
     */
    private boolean contact;
    /**
     * Stays null until setClientType runs, so callers of getClientType must handle null.
     */
    private ScheduleSettings clientType;
    private String name;
    private String surname;
    private String nick;
    private String dni;
    private String email;
    private String sex;
    private String birthDate;
    private String address;
    /**
     * Kept apart from the address text: setting one does not change the other, so both must be
     * updated to stay in step.
     */
    private Address2 addressDetail;
    private String city;
    private String postalCode;
    private String province;
    /**
     * Starts at 0, outside the 1 to 50 range of province ids, until setProvinceIndex stores one.
     */
    private int provinceIndex;
    /**
     * A text id, whereas Country.getId() parses its idText to int, so matching a country means
     * comparing texts or parsing this one, e.g. "7" needs Integer.parseInt to equal a getId() of
     * 7.
     */
    private String countryId;
    private String mobile;
    private String phone;
    private String bankAccount;
    /**
     * Write-only like contact, since there is no getter.
     */
    private String lastRegistrationDate;
    private String externalUser;
    /**
     * Each consent holds "true", "false", or null when it was never set, so
     * "true".equals(getCommercialConsent()) tests one without a null check, and
     * Boolean.parseBoolean also gives false for null.
     */
    private String commercialConsent;
    private String socialShareConsent;
    private String thirdPartyConsent;
    private String biometricConsent;

    public int getPersonId() {
        return personId;
    }

    public void setPersonId(int personId) {
        this.personId = personId;
    }

    public void setContact(boolean contact) {
        this.contact = contact;
    }

    /**
     * The client type: getClientTypeId() holds IDTipoDeCliente and isEnabled() whether family members
     * may be added.
     */
    public ScheduleSettings getClientType() {
        return clientType;
    }

    public void setClientType(ScheduleSettings clientType) {
        this.clientType = clientType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getDni() {
        return dni;
    }

    public void setDni(String dni) {
        this.dni = dni;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Address2 getAddressDetail() {
        return addressDetail;
    }

    public void setAddressDetail(Address2 addressDetail) {
        this.addressDetail = addressDetail;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        // setProvince and setProvinceIndex are independent; changing the name does not change the
        // id.
        this.province = province;
    }

    /**
     * The province id (IDProvincia), 1 to 50.
     */
    public int getProvinceIndex() {
        return provinceIndex;
    }

    public void setProvinceIndex(int provinceIndex) {
        this.provinceIndex = provinceIndex;
    }

    public String getCountryId() {
        return countryId;
    }

    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    /**
     * Stored as the text given, with any spaces or separators the caller includes.
     */
    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public void setLastRegistrationDate(String lastRegistrationDate) {
        this.lastRegistrationDate = lastRegistrationDate;
    }

    public String getExternalUser() {
        return externalUser;
    }

    public void setExternalUser(String externalUser) {
        this.externalUser = externalUser;
    }

    public String getCommercialConsent() {
        return commercialConsent;
    }

    public void setCommercialConsent(String commercialConsent) {
        this.commercialConsent = commercialConsent;
    }

    public String getSocialShareConsent() {
        return socialShareConsent;
    }

    public void setSocialShareConsent(String socialShareConsent) {
        this.socialShareConsent = socialShareConsent;
    }

    public String getThirdPartyConsent() {
        return thirdPartyConsent;
    }

    public void setThirdPartyConsent(String thirdPartyConsent) {
        this.thirdPartyConsent = thirdPartyConsent;
    }

    public String getBiometricConsent() {
        return biometricConsent;
    }

    /**
     * Stores the text as given, so "TRUE" would fail a "true".equals test, though
     * Boolean.parseBoolean ignores case.
     */
    public void setBiometricConsent(String biometricConsent) {
        this.biometricConsent = biometricConsent;
    }
}
