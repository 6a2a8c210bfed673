package kd.bos.ha.watch.action.spi;

/**
 * The StopService action's settings: who hears of it (phone, mail) and how long (seconds) the stop waits for running requests.
 */
public class StopServiceSpiConfig {
    private String phone;
    private String mail;
    private int timeout;


    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
