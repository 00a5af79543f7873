/*
 * Plain mutable holder for one network interface's index, type and MAC address.
 */
package galmeren.service.discovery;

class InterfaceEntry
{
   public InterfaceEntry()
   {
   }

   //索引
   public int ifIndex;
   //类型
   public int ifType;
   //物理地址
   public String macAddress;
}
