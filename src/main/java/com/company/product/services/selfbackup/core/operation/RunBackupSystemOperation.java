/*
 * Runs a self-backup of the system. Under a shared lock it moves the self-backup state to RUNNING
 * in BACKUP mode and registers one operation under a fixed key. It then exports the system into a
 * single bundle file, optionally encrypts it with a stored password, and hands the file to
 * BackupSystemToTargetOperation for each target in turn, raising started, stopped, finished or
 * failed events and alarms along the way. The finally block unregisters the operation, dismisses
 * the export, deletes the bundle and writes the final state. stop finds the same registered
 * operation, sets its progress listener's stop flag and polls the shared state until the run
 * leaves RUNNING or the wait ends.
 */
package com.company.product.services.selfbackup.core.operation;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.credential.core.services.CredentialService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.selfbackup.core.SelfBackupServiceException;
import com.company.product.services.selfbackup.core.call.BackupSystemTargetRequest;
import com.company.product.services.selfbackup.core.call.StartBackupSystemRequest;
import com.company.product.services.selfbackup.core.call.StopBackupSystemRequest;
import com.company.product.services.selfbackup.core.dto.SelfBackupState;
import com.company.product.services.selfbackup.core.event.BackupSystemFailedAlarm;
import com.company.product.services.selfbackup.core.event.BackupSystemFinishedEvent;
import com.company.product.services.selfbackup.core.event.BackupSystemStartedEvent;
import com.company.product.services.selfbackup.core.event.BackupSystemStoppedEvent;
import com.company.product.services.selfbackup.core.event.EventError137;
import com.company.product.services.selfbackup.core.operations.SelfBackupOperation;
import com.company.product.services.util.encryption.AesUtils;
import com.company.product.services.util.maintenance.core.operations.AbstractOperation;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.CipherOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * LOCK, selfBackupService, operationService, maintenanceService, gr and alerter are inherited from
 * AbstractOperation. The run and stop paths meet only through the operation registered under
 * BACKUP_SYSTEM_VID and the shared self-backup state.
 */
@Component
public class RunBackupSystemOperation extends AbstractOperation {
   
   @Autowired
   private BackupSystemToTargetOperation backupSystemToTargetOperation;
   
   @Autowired
   private CredentialService credentialService;
   
   /**
    * registerUnique stores the running operation under this key and doStopBackupSystem looks it up
    * with the same key, so both uses must stay equal.
    */
   private static final String BACKUP_SYSTEM_VID = "self_backup_backup_system-1";
   
   /**
    * Back up the system state to files. Back up to all selected
    * archive targets. 
    */
   public void run(StartBackupSystemRequest request) {
      // Stays null on full or partial success. It is set only when every target failed or an
      // exception escaped, and a non-null value makes the finally block record FAILED.
      String failureReason = null;
      Operation operation = null;
      // Random id that ties together the started, stopped, finished and failed events of this one
      // run.
      String processUuid = UUID.randomUUID().toString();
      boolean silent = request.isSilent();
      Long protectionPasswordId = request.getPasswordId();
      // Holds whichever file is sent to the targets, plain or encrypted; the finally block deletes
      // only the file held here.
      File finalExportBundleFile = null;
      // Set once this run has switched the state to RUNNING.
      boolean stateAcquired = false;
      try {
         ProgressListener pl = getProgressListener();

         operation = new SelfBackupOperation(Lang.get("selfbackup.operation.backup.name"), pl);
         // The validity check and the switch to RUNNING share one lock, so two runs cannot both
         // pass the check before either has changed the state.
         synchronized(LOCK) {
            ensureValidStateForCreate();
            // Check and update state under the lock
            selfBackupService.updateState(SelfBackupState.STATE.RUNNING, SelfBackupState.MODE.BACKUP, null, pl);
            // Set only after updateState returns, so a run rejected by ensureValidStateForCreate
            // neither dismisses the export nor rewrites the state in the finally block.
            stateAcquired = true;
         }
         // Registration comes after the state change; if it throws, the catch block raises a
         // failure alarm and the finally block still records FAILED.
         operationService.registerUnique(BACKUP_SYSTEM_VID, operation);

         // Get the target(s)
         List<BackupRepository> brList = gr.reattach(request.getTargets());
         
         // Send backup system started event
         alerter.eventInfo(EventConstants.SOURCE.SELF_BACKUP, 
               new BackupSystemStartedEvent(brList, processUuid, request.getInitiator(), request.getInitiatorUser())
               .setTransient(silent));
         
         // Dump export parts into a single export bundle file.
         File exportBundleFile = runExportSystemAndGetExportBundleFile(pl, true);
         
         // A password id in the request is what turns encryption on; without one, salt, iv and
         // hash stay null and are passed to each target as null.
         boolean encrypted = protectionPasswordId != null;
         String salt = null;
         String iv = null;
         String hash = null;
         if (encrypted) {
            // Encrypt export bundle file into a separate output file.
            alerter.l7info("selfbackup.backup.system.encrypt.export.bundle", protectionPasswordId);
            File encryptedFile = createOutputFile();
            Credential credential = credentialService.get(protectionPasswordId);
            String password = credential.getPassword();
            
            AesUtils.EncryptionParameters aesData = AesUtils.getCipherEncryptWithSalt(password);
            // Salt and IV are Base64-encoded so they travel as strings in every target request.
            salt = Base64.encodeBase64String(aesData.getSalt());
            iv = Base64.encodeBase64String(aesData.getIv());
            // The cipher first encrypts the password bytes themselves, and that result, prefixed
            // with the salt, becomes the hash string sent to each target.
            byte[] hashBytes = aesData.getCipher().doFinal(password.getBytes(StandardCharsets.UTF_8));
            // The buffer is sized to exactly salt plus encrypted bytes, for example a 16-byte salt
            // and 32 encrypted bytes give 48 bytes with the salt first.
            byte[] cipherTextWithIvSalt = ByteBuffer.allocate(aesData.getSalt().length + hashBytes.length)
                  .put(aesData.getSalt())
                  .put(hashBytes)
                  .array();
            hash = java.util.Base64.getEncoder().encodeToString(cipherTextWithIvSalt);
            
            // Closing the CipherOutputStream at the end of the try block writes the cipher's final
            // block, so the encrypted file is complete only once this block exits.
            try (CipherOutputStream cipherOutputStream = new CipherOutputStream(Files.newOutputStream(encryptedFile.toPath()), aesData.getCipher());
                    BufferedInputStream bis = new BufferedInputStream(Files.newInputStream(exportBundleFile.toPath()))) {
                int i;
                // Copies one byte at a time through the buffered stream until read returns -1 at
                // end of file.
                while ((i = bis.read()) != -1) {
                    cipherOutputStream.write(i);
                }
              }
            
            // Use encrypted file.
            finalExportBundleFile = encryptedFile;
         } else {
            // Use original exportBundleFile.
            finalExportBundleFile = exportBundleFile;
         }
         
         // Loop over the targets, back up the system to each target, in sequence.
         List<BackupRepository> successfulList = new ArrayList<>();
         List<String> errorList = new ArrayList<>();
         // Targets are handled one after another; a failure on one is added to errorList and the
         // loop moves on to the next.
         for (BackupRepository br : brList) {
            // A stop request ends the loop before the next target, and targets already finished
            // stay in successfulList.
            if (operation.isStopped()) {
               break;
            }
            
            // Skip backup repositories that are not ready for use
            if (br.isNotReadyForUse()) {
               errorList.add(Lang.get("selfbackup.target.not.ready", br.getName()));
               continue;
            }
            
            // Skip offline repositories that were not powered off automatically and raise an alarm
            if (!br.isOnline() && !br.getTransporterHost().getStateInfo().getWasAutoPoweredOff()) {
               // Reached only for an offline target whose host was not auto-powered-off; an
               // auto-powered-off target falls through to the backup attempt.
               AbstractEvent alarm = new EventError137(br);
               alerter.alarmError(EventConstants.SOURCE.SELF_BACKUP, alarm.setTransient(silent));
               errorList.add(Lang.get("selfbackup.activity.br.detached.error", br.getName()));
               continue;
            }
            
            try {
               BackupSystemTargetRequest targetRequest = new BackupSystemTargetRequest(br, finalExportBundleFile, pl);
               targetRequest.setAsync(false)
                     .setSilent(silent)
                     .setInitiator(request.getInitiator());
               // Set encryption parameters
               targetRequest.setEncrypted(encrypted)
                  .setSalt(salt)
                  .setIv(iv)
                  .setHash(hash)
                  .setProtectionPasswordId(protectionPasswordId);
               // successfulList is updated right after this call, so a target counts as successful
               // only if run returns without throwing.
               backupSystemToTargetOperation.run(targetRequest);
               successfulList.add(br);
            } catch (Throwable t) {
               // Catching Throwable means even an Error from one target only adds to errorList and
               // leaves the remaining targets to run.
               alerter.error(t);
               errorList.add(Lang.get("selfbackup.activity.other.error", br.getName(), Utils.getDescription(t)));
            }
         }// For. End
         
         // Send stopped event if the operation was stopped.
         if (operation.isStopped()) {
            // A stopped run reports just the targets finished so far and returns early;
            // failureReason is still null, so the finally block records STOPPED.
            alerter.eventInfo(EventConstants.SOURCE.SELF_BACKUP, 
                  new BackupSystemStoppedEvent(processUuid, successfulList, operation.getDurationSeconds())
                     .setTransient(silent));
            return;
         }
         
         // With 3 targets and 2 done, this sends a finished event plus a failure alarm, yet
         // failureReason stays null and the state ends as SUCCEEDED; only 0 of 3 sets
         // failureReason and FAILED. An empty target list skips this branch and counts as success.
         if (successfulList.size() < brList.size()) {
            // Send finished event
            alerter.eventInfo(EventConstants.SOURCE.SELF_BACKUP, 
                  new BackupSystemFinishedEvent(processUuid, successfulList, operation.getDurationSeconds()).setTransient(silent));
            
            // Create failure detail message out of error list
            I18nKey failureReasonObj = Lang.toKey("selfbackup.cannot.backup.system.to.all.selected.repositories", String.join(" ", errorList));
            
            // Build failure alarm with the description of all errors and send it to Alerting
            int secondsSpent = operation == null ? 0 : operation.getDurationSeconds();
            alerter.alarmError(EventConstants.SOURCE.SELF_BACKUP,
                  new BackupSystemFailedAlarm(processUuid, failureReasonObj, secondsSpent).setTransient(silent));
            
            // Set reason if none of the repositories succeeded
            if (successfulList.isEmpty()) {
               // Repeats the alarm text as a plain string so it is stored with the FAILED state.
               failureReason = Lang.get("selfbackup.cannot.backup.system.to.all.selected.repositories", String.join(" ", errorList));
            }
            
            return;
         }
         
         // Send finished event
         alerter.eventInfo(EventConstants.SOURCE.SELF_BACKUP, 
               new BackupSystemFinishedEvent(processUuid, successfulList, operation.getDurationSeconds()).setTransient(silent));
         
      } catch (Exception ex) {
         alerter.error(ex);
         // Set reason to capture error information
         failureReason = Utils.getDescription(ex);
         
         // operation is null only if getProgressListener or the SelfBackupOperation constructor
         // threw, in which case the alarm reports zero seconds.
         int secondsSpent = operation == null ? 0 : operation.getDurationSeconds();
         alerter.alarmError(EventConstants.SOURCE.SELF_BACKUP,
               new BackupSystemFailedAlarm(processUuid, failureReason, secondsSpent).setTransient(silent));
      } finally {
         // The finally block runs on every return above, so cleanup and the final state update
         // always happen once this run holds the RUNNING state.
         operationService.unregister(operation);
         
         try {
            if (stateAcquired) {
               // Runs only when this run set RUNNING, so a run rejected before acquiring the state
               // leaves the export untouched.
               maintenanceService.dismissExport();
            }
         } catch (Throwable t) {
            // A failure here is only logged, so file deletion and the state update below still
            // run.
            alerter.error(t);
         }
         
         // Delete temporary file after backup is finished
         if (finalExportBundleFile != null && finalExportBundleFile.exists()) {
            // deleteQuietly swallows deletion errors, so cleanup cannot replace the outcome
            // already decided for the run.
            FileUtils.deleteQuietly(finalExportBundleFile);
         }
         
         // Set state to SUCCEEDED, STOPPED or FAILED depending on the operation results
         SelfBackupState.STATE state;
         // No failure plus a stop flag gives STOPPED, no failure otherwise gives SUCCEEDED, and
         // any failureReason or missing operation gives FAILED.
         if (failureReason == null && operation != null) {
            if (operation.isStopped()) {
               state = SelfBackupState.STATE.STOPPED;
            } else {
               state = SelfBackupState.STATE.SUCCEEDED;
            }
         } else {
            state = SelfBackupState.STATE.FAILED;
         }
         
         // Update self backup state
         if (stateAcquired) {
            // Only the run that set RUNNING writes the final state, and leaving RUNNING is exactly
            // what isRunning polls for in doStopBackupSystem.
            selfBackupService.updateState(state, SelfBackupState.MODE.BACKUP, failureReason, null);
         }
      }
   }
   
   public void stop(StopBackupSystemRequest request) throws SelfBackupServiceException {
      doStopBackupSystem(request);
   }
   
   private void doStopBackupSystem(StopBackupSystemRequest request) throws SelfBackupServiceException {
      try {
         // When nothing is registered under the key, the method returns without logging or error.
         Operation operation = operationService.getUnique(BACKUP_SYSTEM_VID);
         if (operation != null) {
            alerter.l7info("selfbackup.stop.backup.system.start");
           
            // Any other operation type found under the key is rejected with an error instead of
            // being stopped.
            if (operation instanceof SelfBackupOperation) {
               DateTime startTime = DatetimeUtils.getCurrentDatetime();
               // A positive wait gives a deadline; zero or a negative value means the stop flag is
               // set once with no polling.
               DateTime endTime = request.getSecondsToWait() > 0 ? 
                     startTime.plusSeconds(request.getSecondsToWait()) : null;
                  
               // Polls every 1.5 seconds and sets the stop flag again on each pass, until the
               // state leaves RUNNING in BACKUP mode or the deadline passes; a 10-second wait
               // allows about seven checks.
               while (endTime == null || endTime.isAfterNow()) {
                  if (isRunning()) {                 
                     // Set stop flag
                     ProgressListener pl = operation.getProgressListener();
                     pl.stop();
                     
                     // break if no timeout
                     if (endTime == null) {
                        break;
                     }
                     
                     try {
                        Thread.sleep(1500);
                     } catch (InterruptedException e) {
                        throw new SelfBackupServiceException(e);
                     }
                  } else {
                     break;
                  }
               }
               
               // With no deadline there was no waiting, so this reports a timeout whenever the run
               // has not yet left RUNNING.
               if (isRunning()) {
                  throw new SelfBackupServiceException(Lang.getEnglish("selfbackup.stop.backup.system.timeout"));
               }
               
               alerter.l7info("selfbackup.stop.backup.system.succeeded");
            } else {
               throw new SelfBackupServiceException(Lang.getEnglish("selfbackup.stop.backup.system.impossible"));
            }
         } 
      } catch (Throwable t) {
         // Every failure, including the timeout and wrong-type exceptions thrown above, is logged
         // and wrapped again in a new SelfBackupServiceException.
         alerter.l7error("selfbackup.stop.backup.system.failed", Utils.getDescription(t));
         throw new SelfBackupServiceException(t);
      }
   }

   private boolean isRunning() {
      // Only RUNNING in BACKUP mode counts as running, so a running self-backup in any other mode
      // reads as not running here.
      SelfBackupState state = selfBackupService.getStateCopy();
      
      return SelfBackupState.MODE.BACKUP.equals(state.getMode()) &&
            SelfBackupState.STATE.RUNNING.equals(state.getState());
   }
   
}
