/*
 * Runs a camera photo upload as a chain of forms. The preview form's OK command takes a 160x120
 * PNG snapshot; a name dialog then asks for 4 to 16 characters, and a network dialog offers two
 * routes. The send command builds a binary payload and starts a thread whose run() posts it over
 * HTTP. The thread then returns to the game canvas, or reopens the network dialog on failure.
 * dialogState (0 camera, 1 name, 2 network) decides what the back command does, and results reach
 * the player as '<pmg>' entries on GameMain.commandQueue.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import multime.MultiME;

public final class PhotoUploadScreen implements Runnable, CommandListener {
   public VideoControl videoControl = null;
   public TextField nameField;
   public ChoiceGroup networkChoice;
   public Player player;
   public Form form;
   /**
    * PNG snapshot bytes; the payload carries their length as two bytes.
    */
   public byte[] photoData;
   /**
    * Kept across dialogs, so going back to the name dialog shows the last entry.
    */
   public String photoName;
   /**
    * 0 routes through the gateway proxy; 1 opens the photo URL directly.
    */
   public int networkIndex;
   public byte dialogState;
   /**
    * Null when building failed; the upload thread is only started when it is set.
    */
   public byte[] payload;

   static {
      MultiME.classLoaded("ho");
   }

   /**
    * Any exception closes the player and returns to the canvas with an error message. dialogState
    * is reset to 0 in both cases.
    */
   public final void startCamera() {
      try {
         this.player = Manager.createPlayer("capture://video");
         this.player.realize();
         this.videoControl = (VideoControl)this.player.getControl("VideoControl");
         if(this.videoControl != null) {
            this.form = new Form("\u62cd\u7167");
            Item preview;
            (preview = (Item)this.videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null)).setLayout(Item.LAYOUT_CENTER);
            this.form.append(preview);
            this.form.addCommand(new Command("\u62cd\u7167", Command.OK, 1));
            this.form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
            this.form.setCommandListener(this);
            GameMain.show(this.form);
            this.player.prefetch();
            this.player.start();
         }

         this.videoControl.setVisible(true);
      } catch (Exception e) {
         if(this.player != null) {
            this.player.close();
         }

         GameMain.show(GameMain.canvas);
         GameMain.commandQueue.addElement("<pmg>\u8c03\u7528\u7167\u50cf\u529f\u80fd\u5931\u8d25");
      }

      this.dialogState = 0;
   }

   public final void commandAction(Command command, Displayable displayable) {
      // MultiME may handle the command first. Otherwise only commands from the form currently
      // stored in this.form are handled, matched by label.
      if(!MultiME.previewCommandAction(this, command, displayable)) {
         if(displayable == this.form) {
            String label = command.getLabel();
            if("\u8fd4\u56de".equals(label)) {
               // Back from the network dialog returns to the name dialog. Back from the camera or
               // name dialog closes the player and leaves.
               if(this.dialogState == 2) {
                  this.showNameDialog("\u8bf7\u4e3a\u7167\u7247\u547d\u540d(4~16\u5b57)", this.photoName);
               } else {
                  this.player.close();
                  GameMain.show(GameMain.canvas);
               }
            } else if("\u62cd\u7167".equals(label)) {
               try {
                  // The player stays open after the snapshot, so the later dialogs can still go
                  // back.
                  this.photoData = this.videoControl.getSnapshot("encoding=png&width=160&height=120");
                  this.showNameDialog("\u8bf7\u4e3a\u7167\u7247\u547d\u540d(4~16\u5b57)", this.photoName);
               } catch (MediaException e) {
                  this.player.close();
                  GameMain.show(GameMain.canvas);
                  GameMain.commandQueue.addElement("<pmg>\u5bf9\u4e0d\u8d77\uff0c\u62cd\u7167\u5931\u8d25");
               }
            } else if("\u786e\u5b9a".equals(label)) {
               this.photoName = this.nameField.getString();
               // A name shorter than 4 characters reopens the dialog with a warning; the text
               // field itself caps input at 16.
               if(this.photoName.length() < 4) {
                  this.showNameDialog("\u60a8\u8f93\u5165\u7684\u540d\u5b57\u592a\u77ed\u4e86(4~16\u5b57)\uff01\uff01\uff01", this.photoName);
               } else {
                  this.showNetworkDialog("\u8bf7\u9009\u62e9\u7f51\u7edc\u8fde\u63a5", 0, false);
               }
            } else if("\u53d1\u9001".equals(label)) {
               this.networkIndex = this.networkChoice.getSelectedIndex();
               // The player is closed before sending. waitState is set to 1 while the thread
               // sends, and to -1 when no payload could be built.
               this.player.close();
               this.buildPayload();
               if(this.payload != null) {
                  GameMain.waitState = 1;
                  (new Thread(this)).start();
               } else {
                  GameMain.waitState = -1;
                  GameMain.commandQueue.addElement("<pmg>\u51c6\u5907\u6570\u636e\u51fa\u73b0\u9519\u8bef");
               }

               GameMain.show(GameMain.canvas);
            } else if("\u653e\u5f03".equals(label)) {
               // This command exists only in the network dialog reopened after a failed send.
               GameMain.waitState = -1;
               GameMain.show(GameMain.canvas);
            }
         }

      }
   }

   /**
    * Each dialog builds a fresh Form, so the displayable check in commandAction accepts commands
    * from the newest form only.
    */
   private void showNameDialog(String prompt, String initialName) {
      String empty = "";
      this.form = new Form(empty);
      this.nameField = new TextField(prompt, empty, 16, TextField.ANY);
      if(initialName != null) {
         this.nameField.setString(initialName);
      }

      this.form.append(this.nameField);
      this.form.addCommand(new Command("\u786e\u5b9a", Command.OK, 1));
      this.form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
      this.form.setCommandListener(this);
      GameMain.show(this.form);
      this.dialogState = 1;
   }

   /**
    * selected chooses the preselected entry (0 or 1). allowCancel replaces back with a give-up
    * command and is used after a failed send.
    */
   private void showNetworkDialog(String prompt, int selected, boolean allowCancel) {
      String empty = "";
      this.form = new Form(empty);
      String[] networks = new String[]{"\u7f51\u7edcA", "\u7f51\u7edcB"};
      this.networkChoice = new ChoiceGroup(prompt, Choice.EXCLUSIVE, networks, null);
      this.networkChoice.setSelectedIndex(0, selected == 0);
      this.networkChoice.setSelectedIndex(1, selected == 1);
      this.form.append(this.networkChoice);
      this.form.addCommand(new Command("\u53d1\u9001", Command.OK, 1));
      if(allowCancel) {
         this.form.addCommand(new Command("\u653e\u5f03", Command.BACK, 1));
      } else {
         this.form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
      }

      this.form.setCommandListener(this);
      GameMain.show(this.form);
      this.dialogState = 2;
   }

   /**
    * Runs on its own thread. A non-2xx response or any exception reopens the network dialog with
    * the previous choice and the give-up option, and the finally block closes the stream and
    * connection in every case.
    */
   public final void run() {
      String url = GameMain.getSetting("photo");
      String host = null;
      int slash;
      if((slash = url.indexOf("/", "https://".length())) > 0) {
         host = url.substring("http://".length(), slash);
      } else {
         host = url.substring("http://".length());
      }

      // the first network goes through the gateway proxy with the real host in X-Online-Host
      String gateway = GameMain.getSetting("gateway");
      // Keeps the photo URL's path from its first '/' after the scheme and puts the 'gateway'
      // setting, or a built-in default, in front as the authority.
      String proxyUrl = "http://" + (gateway != null ? gateway : "10.0.0.172:80") + url.substring(url.indexOf("/", "https://".length()));
      HttpConnection connection = null;
      OutputStream stream = null;
      GameMain.waitState = 1;

      try {
         // Mode 3 is Connector.READ_WRITE, and true asks for timeout exceptions.
         if(this.networkIndex == 0) {
            SmsConnection smsConnection = new SmsConnection();
            Connection opened;
            if(proxyUrl.startsWith("sms")) {
               opened = smsConnection;
            } else {
               opened = Connector.open(proxyUrl, 3, true);
            }
            connection = (HttpConnection)opened;
            connection.setRequestProperty("X-Online-Host", host);
         } else {
            SmsConnection smsConnection = new SmsConnection();
            Connection opened;
            if(url.startsWith("sms")) {
               opened = smsConnection;
            } else {
               opened = Connector.open(url, 3, true);
            }
            connection = (HttpConnection)opened;
         }

         configureConnection(connection);
         // Request headers must be set before the output stream is opened, because they cannot
         // change once the body has started.
         connection.setRequestProperty("Content-Length", "" + this.payload.length);
         stream = connection.openOutputStream();
         stream.write(this.payload);
         stream.close();
         int responseCode = connection.getResponseCode();
         // Any 2xx status counts as success.
         if(responseCode >= 200 && responseCode < 300) {
            GameMain.show(GameMain.canvas);
            GameMain.waitState = -1;
            GameMain.commandQueue.addElement("<pmg>\u7167\u7247\u53d1\u9001\u6210\u529f");
            return;
         } else {
            this.showNetworkDialog("\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u7f51\u7edc", this.networkIndex, true);
            return;
         }
      } catch (Exception e) {
         e.printStackTrace();
         this.showNetworkDialog("\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u7f51\u7edc", this.networkIndex, true);
         return;
      } finally {
         try {
            if(stream != null) {
               stream.close();
            }
         } catch (Exception e) {
         }

         try {
            if(connection != null) {
               connection.close();
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * Must run before openOutputStream, for the same reason as Content-Length.
    */
   private static void configureConnection(HttpConnection connection) throws IOException {
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Connection", "close");
      connection.setRequestProperty("Pragma", "no-cache");
      connection.setRequestProperty("Content-Type", "application/octet-stream");
      connection.setRequestProperty("accept", "text/plain");
   }

   // user 0x1D password 0x1A name 0x00, then the photo length (low byte first) and the photo
   private void buildPayload() {
      // Without both the 'usr' and 'pwd' settings, the payload stays null and the send is refused.
      String user = GameMain.getSetting("usr");
      String password = GameMain.getSetting("pwd");
      if(user != null && password != null) {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();

         try {
            buffer.write(user.getBytes("UTF-8"));
            buffer.write(29);
            buffer.write(password.getBytes("UTF-8"));
            buffer.write(26);
            buffer.write(this.photoName.getBytes("UTF-8"));
            buffer.write(0);
            // Example: a 5000-byte photo writes 136 and then 19 (19*256 + 136 = 5000). Only the
            // low 16 bits of the length are kept.
            buffer.write(this.photoData.length & 255);
            buffer.write(this.photoData.length >> 8 & 255);
            buffer.write(this.photoData);
            this.payload = buffer.toByteArray();
            // An exception here also clears the payload, so the send is refused.
            GameMain.processPayload(this.payload);
         } catch (Exception e) {
            this.payload = null;
         }

      } else {
         this.payload = null;
      }
   }

   public static void staticClinitSuperClone() {
      // Registers the class with MultiME again, as the static initializer does.
      MultiME.classLoaded("ho");
   }

   /**
    * The class keeps no static state to clear.
    */
   public static void staticSuperCleaningRoutine() {
   }
}
