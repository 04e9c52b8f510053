(: The request that the XQuery sender of ExampleXQueryTask sends out: the task and the order's id
   and customer, read from the order (a GetOrder.Response) that the automator receives. :)
declare namespace oms = "urn:com:metasolv:oms:xmlapi:1";
<request task="ExampleXQueryTask">
  <order>{fn:string((.//oms:OrderID)[1])}</order>
  <customer>{fn:string((.//oms:_root/oms:customer)[1])}</customer>
</request>
