/*
 * Plain mutable holder for one route entry: interface index, destination, next hop, route type and
 * subnet mask, all set directly as public fields.
 */
package galmeren.service.discovery;

class RouteEntry
{
   public RouteEntry()
   {

   }

   //路由条目索引
   public int      ifIndex;
   //目的
   public String   ipRouteDest;
   //下一跳
   public String   ipRouteNextHop;
   //路由类型
   public int      ipRouteType;
   //子网掩码
   public String ipRouteMask;

}
