/*
 * Reports which of the given business ids still have unfinished distributed transactions by asking
 * a remote DtxTxDispatchService, which is resolved once from the app id. Both inputs are checked
 * before the remote call is made.
 */
package kd.bos.kdtx.sdk.check;

import java.util.Collections;
import java.util.List;

import kd.bos.kdtx.common.constant.AppInfo;
import kd.bos.kdtx.common.entity.TxBusinessInfo;
import kd.bos.kdtx.common.service.DtxTxDispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.util.StringUtils;

public class TxCheckUtil {
  /**
   * Looked up once when the class is initialized and then shared by every call.
   */
  private static DtxTxDispatchService
      dtxTxDispatchService = serviceLookup( AppInfo.APP_ID.getName() );

  public static List<String> loadUnfinishedTx( String businessType, List<String> businessIds ) {
    if ( businessIds == null || businessIds.isEmpty() ) {
      throw new RuntimeException( "param businessIds can not be null or empty" );
    }
    if ( StringUtils.isEmpty( businessType ) ) {
      throw new RuntimeException( "param businessType can not be null or empty" );
    }
    TxBusinessInfo info = dtxTxDispatchService.queryTxBusinessInfo( businessType, businessIds );
    // A null reply from the service becomes an empty list, so callers never need a null check.
    return info == null ? Collections.emptyList() : info.getBusinessIds();
  }

  private static DtxTxDispatchService serviceLookup( String appId ) {
    String serviceAppId = ServiceLookup.getServiceAppId( appId );
    return ServiceLookup.lookup(
        DtxTxDispatchService.class,
        serviceAppId
    );
  }
}
