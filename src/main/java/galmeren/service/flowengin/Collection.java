package galmeren.service.flowengin;

import java.util.Map;

public interface Collection {
    /**
     * do collect job
     */
    public void collect();

    /**
     * return current record values
     */
    public double[] getCurrentValue();

    /**
     * before delete the instance, do something free job.
     */
    public void free();
    /**
     * set collection environment, different collection has different 
     * environment
     */
    public void setEnvironment(Map environment);

    /**
     * return environment info
     */
    public Map getEnvironment();
}
