(: The message that the notification automators send out on a notification: the notification's
   input as the automator receives it. :)
<notification>{.}</notification>
