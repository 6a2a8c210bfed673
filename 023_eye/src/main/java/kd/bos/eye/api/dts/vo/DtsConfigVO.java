/*
 * Bean for a DTS destination: its type and address, a reachability status, and an error message.
 */
package kd.bos.eye.api.dts.vo;

/**
 * A DTS destination, its address and whether it is reachable.
 */
public class DtsConfigVO {
    private String destype;
    private String address;
    /**
     * status is a primitive int, so it reads 0 until set; this bean defines no meaning for its
     * values.
     */
    private int status;
    private String errormsg;

    public String getDestype() {
        return destype;
    }

    public void setDestype(String destype) {
        this.destype = destype;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getErrormsg() {
        return errormsg;
    }

    public void setErrormsg(String errormsg) {
        this.errormsg = errormsg;
    }
}
