(: The child order of the create order task ExampleChildOrderTask: the CreateOrder of an example
   order with the data of the task's order (as the automator receives it, a GetOrder.Response),
   which the recognition rule ExampleOrderRecognition recognizes. :)
declare namespace oms = "urn:com:metasolv:oms:xmlapi:1";
let $root := (.//oms:_root)[1]
return
<CreateOrder xmlns="http://xmlns.oracle.com/communications/ordermanagement">
  <order xmlns="urn:example:order">
    <reference>{fn:concat("child of ", fn:string((.//oms:OrderID)[1]))}</reference>
    <customer>{fn:string($root/oms:customer)}</customer>
    <service>{fn:string($root/oms:service)}</service>
    <quantity>{fn:string($root/oms:quantity)}</quantity>
  </order>
</CreateOrder>
