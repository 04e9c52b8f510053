(: The order update that the XQuery receiver makes of a reply <reply><service>...</service></reply>
   to the request of ExampleXQueryTask: the reply's service becomes the order's. :)
<OrderDataUpdate>
  <Add path="/service">{fn:string(/reply/service)}</Add>
</OrderDataUpdate>
