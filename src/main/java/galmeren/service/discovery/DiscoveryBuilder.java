package galmeren.service.discovery;

import galmeren.common.MObject;

import java.util.List;
import java.util.Map;

public interface DiscoveryBuilder {
    /**
     * This method used to build a submap including multiple managed objects and
     * links according to discovery model.
     *
     * @param mobjectlist
     *            If some managed objects have already been discovered, this
     *            list will include these managed objects.
     * @param startmobject
     *            The start device or network which the submap attaches.
     * @param environment
     *            The discovery environment.
     * @return The specified model, which includes managed objects and links in
     *         list format.
     * @throws DiscoveryException
     *             While discovery model is building, if some exception is
     *             throwed, this exception will catched and throwed.
     */

    public List build(List mobjectlist, MObject startmobject, Map environment)
            throws DiscoveryException;
}
