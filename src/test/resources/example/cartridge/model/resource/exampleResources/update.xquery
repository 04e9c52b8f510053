(: The order update that the XQuery receiver makes of a reply <reply><service>...</service></reply>
   to the request of ExampleXQueryTask: the reply's service becomes the order's, changed in place
   when the order has one (UpdatedNodes, as the XML API's UpdateOrder takes it), else added. :)
<OrderDataUpdate>
  <UpdatedNodes><_root><service>{fn:string(/reply/service)}</service></_root></UpdatedNodes>
</OrderDataUpdate>
