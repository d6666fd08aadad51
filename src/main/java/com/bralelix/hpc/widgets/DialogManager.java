/*
 * Tracks open CustomDialogFragments in one static list and uses each DialogType's family and
 * priority to decide whether a requested dialog may show and which open ones it replaces. Within a
 * family a lower priority number wins: a request is refused when a dialog of the same family with
 * a lower number, or of the same type, is open. After showing, it dismisses same-family dialogs
 * whose number is equal or higher. Dismiss callbacks drop dialogs from the list and tell the
 * optional listener.
 */
package com.bralelix.hpc.widgets;

import android.support.v4.app.FragmentManager;

import com.bralelix.hpc.L;
import com.bralelix.hpc.common.Flurry;
import com.bralelix.hpc.widgets.CustomDialogFragment.CustomDialogListener;
import com.bralelix.hpc.widgets.CustomDialogFragment.DialogType;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DialogManager
{
   /**
    * Static, so every DialogManager instance shares and changes the same list.
    */
   private static List<CustomDialogFragment> dialogList = new LinkedList<>();
   private DialogManagerListener listener;

   public interface DialogManagerListener
   {
      public void onDialogDismissed(DialogType type);
   }

   public CustomDialogFragment requestOnlyDialog(DialogType dialogType, boolean cancelable, FragmentManager fragmentManager)
   {
      // Clearing everything first leaves canDisplay an empty list, so only a show failure can stop
      // this dialog.
      dismissAllDialogs();
      return requestDialog(dialogType, cancelable, fragmentManager);
   }

   public CustomDialogFragment requestDialog(DialogType dialogType, boolean cancelable, FragmentManager fragmentManager)
   {
      try
      {
         // Example in one family with a priority 2 dialog open: a request at priority 3 is
         // refused; priority 1, or another type at priority 2, is shown and the open one is
         // dismissed.
         if (canDisplay(dialogType))
         {
            CustomDialogFragment dialogFragment = new CustomDialogFragment(dialogType);

            dialogFragment.setListener(new CustomDialogListener()
            {
               @Override public void onDismiss(CustomDialogFragment dismissedDialog)
               {
                  // List.remove does nothing if the dialog was already taken out by one of the
                  // dismiss methods.
                  dialogList.remove(dismissedDialog);
                  if (listener != null)
                  {
                     listener.onDialogDismissed(dismissedDialog.type());
                  }
               }
            });

            dialogFragment.setCancelable(cancelable);
            // show can throw IllegalStateException, for example after the activity has saved its
            // state; the dialog is then neither added to the list nor returned.
            dialogFragment.show(fragmentManager, dialogType.tag());
            // Runs before the new dialog is added, so its equal-priority match cannot dismiss the
            // dialog just shown.
            dismissOtherDialogs(dialogType);
            dialogList.add(dialogFragment);
            return dialogFragment;
         }
      }
      catch (IllegalStateException e)
      {
         Flurry.event("REQUEST_DIALOG_FAIL").add("DIALOG_TYPE", dialogType.toString()).log();
         L.e("requestDialog fail for type " + dialogType.toString(), e);
      }

      // Null means the request was refused or showing failed, so callers must check it.
      return null;

   }

   public void dismissDialog(CustomDialogFragment dialogToRemove)
   {
      // Only dialogs this manager tracks are dismissed; any other argument is ignored.
      if (dialogList.contains(dialogToRemove))
      {
         dialogList.remove(dialogToRemove);
         dialogToRemove.dismiss();
      }
   }

   public void dismissDialog(DialogType type)
   {
      // Removing through the iterator avoids a ConcurrentModificationException while the list is
      // walked.
      Iterator<CustomDialogFragment> ite = dialogList.iterator();
      while(ite.hasNext())
      {
         final CustomDialogFragment customDialogFragment = ite.next();
         if (customDialogFragment.type() == type)
         {
            ite.remove();
            customDialogFragment.dismiss();
         }
      }
   }

   public void dismissAllDialogs()
   {
      Iterator<CustomDialogFragment> ite = dialogList.iterator();
      while(ite.hasNext())
      {
         final CustomDialogFragment customDialogFragment = ite.next();
         ite.remove();
         customDialogFragment.dismiss();
      }
   }

   private boolean canDisplay(DialogType dialogType)
   {
      boolean canAdd = true;

      for (CustomDialogFragment dialogInList : dialogList)
      {
         // Blocks the request on a same-family dialog with a smaller priority number or of the
         // identical type.
         if (dialogType.family() == dialogInList.type().family() && (dialogType.priority() > dialogInList.type().priority() || dialogType == dialogInList.type()))
         {
            canAdd = false;
            break;
         }
      }

      return canAdd;
   }

   private void dismissOtherDialogs(DialogType dialog)
   {
      Iterator<CustomDialogFragment> ite = dialogList.iterator();
      while(ite.hasNext())
      {
         final CustomDialogFragment customDialogFragment = ite.next();
         // The <= also removes same-family dialogs of equal priority, so at most one of them stays
         // open.
         if (dialog.family() == customDialogFragment.type().family() && dialog.priority() <= customDialogFragment.type().priority())
         {
            ite.remove();
            customDialogFragment.dismiss();
         }
      }
   }

   public void setDialogManagerListener(DialogManagerListener listener)
   {
      this.listener = listener;
   }
}
