// Stand-in for the shared library kd.swc.hsbp: the progress of a generation run, kept in the app cache: status 1 running, 2 ended.
package kd.swc.hsbp.business.costallocation.entity;

public class CostAllocationProgressInfo {

    private int total;
    private int finish;
    private int success;
    private int fail;
    private int status;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFinish() {
        return finish;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
