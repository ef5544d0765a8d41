/*
 * Reads bytes from a device input on a high-priority thread and splits them into 83-byte frames
 * that must start with '>' and end with '<'. Each byte goes to handleNormal or handleRecovery
 * depending on the mode. In normal mode a '>' also arms ResponseParser, so text replies (OK, ERR,
 * version) complete the command acquired on the device's command stack, while parseBlock fills the
 * block held in ReceiveThreadUtils. A full, well-framed block is checked for counter gaps, updates
 * battery and impedance data, and is emitted, with copies standing in for dropped packets; a badly
 * framed block switches to recovery. The block buffer and parser state are static, so they are
 * shared by all instances.
 */
package com.weldevik.smarting.common.worker;

import com.weldevik.smarting.common.Device;
import com.weldevik.smarting.common.DeviceChannelBuffer;
import com.weldevik.smarting.common.DeviceDataInput;
import com.weldevik.smarting.common.command.DeviceChannel;
import com.weldevik.smarting.common.command.DeviceCommand;
import com.weldevik.smarting.common.command.DeviceCommandEnum;
import com.weldevik.smarting.common.command.DeviceCommandResult;

/**
 * Implementing the callback lets dataInput.read(this) feed received chunks into onRead.
 */
public class ReceiveThread extends Thread implements DeviceDataInput.Callback {

	// jednostavan state machine
	private enum ReceiveMode {
		/**
		 * Bytes go both to the reply parser and to the block assembler.
		 */
		NORMAL,
		/**
		 * Bytes are discarded until the next '>' starts a new frame.
		 */
		RECOVERY
	};
	
	private final Device device;
	private final DeviceDataInput dataInput;
	private ReceiveMode mode;
	
	// samples
	private int lastCounter = Integer.MIN_VALUE;
	/**
	 * Last impedance frame index read from byte 73; a jump of more than one from this value sets
	 * impedanceCheckPending.
	 */
	private int lastImpedanceValue = 0;
	/**
	 * When true, the next 255 frame clears the impedance buffers instead of computing impedances.
	 */
	private boolean impedanceCheckPending;
	
	// timestamp
	private float timestampMillis = 0.0f;
	/**
	 * Holds raw System.nanoTime for the current frame until emitSample converts it to seconds in
	 * place.
	 */
	private double nanoTime = 0;
	
	/**
	 * The LinearRegression instance created here is the one later reached through instance() in
	 * handleNormal and emitSample.
	 */
	public ReceiveThread(DeviceDataInput input, Device device) {
		dataInput = input;
		this.device = device;
		mode = ReceiveMode.NORMAL;
                LinearRegression.createInstance(device);
	}
		
	/**
	 * The block is cleared first so the first frame starts at position 0; run returns when read
	 * returns.
	 */
	public void run() {
		// pripremi buffer
		ReceiveThreadUtils.resetBlock();
		setPriority(MAX_PRIORITY);
		dataInput.read(this);
	}
	
	/**
	 * Only the first length bytes are used, and the mode is checked per byte because any byte can
	 * switch it.
	 */
	public void onRead(byte[] data, final int length) {
		for (int i=0; i<length; i++) {
			final byte b = data[i];
			switch (mode) {
			case NORMAL:
				handleNormal(b);
				break;
			case RECOVERY:
				handleRecovery(b);
				break;
			}
		}
	}
	
	/*
	 * RECOVERY
	 */
	private void handleRecovery(final byte b) {
		// A '>' resets the block and is passed on to handleNormal, so it both re-arms the parser
		// and becomes byte 0 of the new frame.
		switch (b) {
		case '>':
			ReceiveThreadUtils.resetBlock();
			mode = ReceiveMode.NORMAL;
			handleNormal(b);
			break;
		}
	}

	/*
	 * NORMAL
	 */
	private void handleNormal(final byte b) {
		// Every byte reaches parseBlock at the end whatever the switch did, so reply text and
		// sample frames fill the same block buffer.
		switch (b) {
		case '>':
			// Every '>' restarts the parser, including the start of each sample frame; the parser
			// deactivates itself once the bytes match no reply.
			ResponseParser.start(device);
			break;
		default:
			if (ResponseParser.isActive()) {
				final ResponseParser.ParseResult status = ResponseParser.parseByte(b);
				if (status == ResponseParser.ParseResult.OK) {
                                    // On OK the end time is recorded, the regression restarts and
                                    // the packet counters go back to zero, so sample numbering
                                    // restarts after each acknowledged command.
                                    DeviceStatusAccessorFromWorker.getDefault().setCommunicationEndNano(System.nanoTime(), device.queryStatus());
                                    
                                    LinearRegression.instance().restartRegression();
                                    
                                    packetCount = 0;
                                    sampleCountInBlock = 0;
                                    lastPacketMillis = 0;
                                    
                                    completeCommand(true);

                                    } 
				if (status == ResponseParser.ParseResult.ERR) {
                                    completeCommand(false);
                                }
			}
		}
		parseBlock(b);
	}
	
	/**
	 * The reply applies to whatever command is acquired on the device's stack; with none acquired
	 * it is ignored. ON and OFF reset counter and impedance tracking, so the next frame is treated
	 * as the first.
	 */
	private void completeCommand(final boolean success) {
		DeviceCommand cmd = DeviceAccessor.getDefault().getCommandStack(device).getAcquiredCommand();
		if (cmd != null) {
			if (cmd.getCommandEnum() == DeviceCommandEnum.ON || cmd.getCommandEnum() == DeviceCommandEnum.OFF) {
				lastCounter = Integer.MIN_VALUE;
				lastImpedanceValue = 0;
			}
			// ok, event
			if (success) {
				DeviceAccessor.getDefault().commandExecuted(device, cmd, DeviceCommandResult.SUCCESS);
			} else {
				DeviceAccessor.getDefault().commandExecuted(device, cmd, DeviceCommandResult.ERROR);
			}
		}
	}
	
    int pendingSamples = 0;  
    long lastBlockTime = 0;
	
        int rawCount = 0, sampleCount = 0;
           
		/**
		 * addByte returns the space left, so the check runs when the 83rd byte arrives.
		 */
		private void parseBlock(final byte b) {
			final int remaining = ReceiveThreadUtils.addByte(b);
			if (remaining == 0) {
				// izgleda da je block dobar
				if (ReceiveThreadUtils.currentBlock[0] == '>' && ReceiveThreadUtils.currentBlock[ReceiveThreadUtils.currentBlock.length - 1] == '<'){
					// OK, vrati NORMAL mode
					mode = ReceiveMode.NORMAL; 
                                      
                                        // The result is -1 when the frame must be skipped, 0 for a
                                        // first or consecutive frame, otherwise the number of
                                        // missing packets.
                                        int packetsDropped = countDroppedPackets();   
					
					// ostale duznosti
					updateBatteryLevel();
					updateImpedance();
                                        // Public and static, so it holds the time of the latest
                                        // well-framed block across all instances.
                                        LastValidBlockTime = System.currentTimeMillis();
                                        
                                        // Emit ponovljenih uzoraka za propustene pakete
					for (int i = 0; i < packetsDropped; i++) {
                                        	// Each missing packet is filled with a copy of the
                                        	// current block. Example: counter 10 after 7 gives two
                                        	// repeats, then the real sample.
                                        	emitRepeatedSample();
                                        }
                                        
                                        // Emit pravog seta (ako paket nije odbacen)
                                        if (packetsDropped != -1) {
						// With -1 nothing is emitted, but the block is still reset below.
						emitSample();
                                        }

					// novi block
					ReceiveThreadUtils.resetBlock();
				}
				// block nije ispravno uokviren
				else {
					// The 83 bytes are discarded and recovery waits for the next '>'.
					mode = ReceiveMode.RECOVERY;
					ReceiveThreadUtils.resetBlock();
				}
			}
		}

        public static long LastValidBlockTime = 0;

        
        
        /**
         * The level is the low seven bits of byte 80; listeners and status are updated only when
         * it differs from the stored level.
         */
        private void updateBatteryLevel() {
        	final byte lastBattLevel = device.queryStatus().getBatteryLevel();
		final byte bl_raw = (byte) (ReceiveThreadUtils.currentBlock[80] & 127);
			if (bl_raw != lastBattLevel) {
				DeviceAccessor.getDefault().batteryLevelChanged(device, bl_raw);
                                DeviceStatusAccessorFromWorker.getDefault().setBatteryLevel(bl_raw, device.queryStatus());
			}
		}
        
        /**
         * The 16-bit counter is byte 81 as high byte and byte 73 as low byte, 0 to 65535; e.g.
         * 0x01 and 0x02 give 258.
         */
        private int countDroppedPackets() {
            final int counterValue =  ((ReceiveThreadUtils.currentBlock[81] & 255) << 8) | (ReceiveThreadUtils.currentBlock[73] & 255);         
                if (WriteToLogFile.instance() != null) {
                    long communicationDuration = DeviceStatusAccessorFromWorker.getDefault().getCommunicationDuration(device.queryStatus());
                    WriteToLogFile.instance().logConnectionEstablished(communicationDuration);
                }
                
		// These timestamps are the ones emitSample and emitRepeatedSample pass on.
		timestampMillis = System.currentTimeMillis();
		nanoTime = System.nanoTime();               
            
                // Inicijalizacija vremena kada je paket primljen
		long currentPacketMillis = System.currentTimeMillis(); 
                // Gaps over 50 ms between frames are logged, except for the first frame, where
                // lastPacketMillis is still 0.
                long timeDifference = currentPacketMillis - lastPacketMillis;
                
                // Potrebno kako bi se izbjeglo bilježenje u inicijalizaciji
                if (lastPacketMillis != 0 && timeDifference > 50 && WriteToLogFile.instance() != null) {
                    WriteToLogFile.instance().logTiming(counterValue, timeDifference);
                }
                // Vrijednost se sprema kako bi se izracunala razlika izmedu iducih paketa
                lastPacketMillis = System.currentTimeMillis();
                
		// izracunati preskocene vrijednosti
		int counterDiff = counterValue - lastCounter;
                int packetsDropped = 0;
               
		// prvi paket?
		if (lastCounter == Integer.MIN_VALUE) {
                    // prvi paket
                    lastCounter = counterValue;
                    // nema potrebe updejtati package stats
                    return packetsDropped;
		}
                else {
                   // nije prvi paket
                   // counter diff 1 = normalno
                    if (counterDiff == 1 || counterDiff == -65535) {
                        // A difference of -65535 is the wrap from 65535 to 0 and counts as
                        // consecutive.
                        DevicePacketStatsAccessor.getDefault().add(0, device.getDevicePacketStats());
                    }
                    else {
                      // ako counterDiff negativan odnosno - negativan circularni prekid
                      if (counterDiff < 0) {
                          // Unwraps a negative difference, e.g. counter 3 after 65530 gives -65527
                          // + 65536 = 9, so 8 packets are missing.
                          counterDiff = 65536 + counterDiff;
                      }
                    
                    // A counter falling back to a small value is taken as a restart: last 100, new
                    // 2 gives -98 + 65536 = 65438, so it is accepted with nothing filled.
                    if (counterDiff > 40000 && counterValue < 5) {
                        lastCounter = counterValue;
                        return 0;
                    }
                       // A first jump over 1500 returns -1 and stores the counter in
                       // expectedCounter; each following +1 frame also returns -1 and raises
                       // skipCount. After 11 skipped frames, the next one falls through and the
                       // whole gap from lastCounter is filled.
                       if ( counterDiff > 1500) { 
                           // previse propustenih
                           if (WriteToLogFile.instance() != null)
                            WriteToLogFile.instance().logCounterSamples(packetsDropped, counterValue, lastValidCounter);
                                                
                           if (expectedCounter + 1 != counterValue) {
                               expectedCounter = counterValue;
                               skipCount = 0;
                               return -1;
                           }
                           else if (expectedCounter + 1 == counterValue && skipCount < 10) {
                               skipCount++;
                               expectedCounter = counterValue;
                               return -1;
                           }
                           else if (skipCount == 10) {
                               skipCount = 0;
                           }
                         }

                         // The gap is recorded in the device's packet statistics before
                         // lastCounter moves on.
                         DevicePacketStatsAccessor.getDefault().add(counterDiff - 1, device.getDevicePacketStats());
                         packetsDropped = (counterDiff - 1);
                    }
                }
             // Skipped (-1) frames return earlier, so lastCounter keeps the value from before the
             // jump.
             lastCounter = counterValue;
             
             if (packetsDropped > 0) {
               if (WriteToLogFile.instance() != null)
               WriteToLogFile.instance().logCounterSamples(packetsDropped, counterValue, lastValidCounter);
                }
             else {
                  // Only gap-free frames update it; it is logged as the reference point for later
                  // gaps.
                  lastValidCounter = counterValue;
             }
	 
          return packetsDropped;
        }
        
        private int expectedCounter = 0;
        private int skipCount = 0;
        private int lastValidCounter = 0;
		
	/**
	 * Zero means no previous frame; it is cleared again on each OK reply.
	 */
	private long lastPacketMillis = 0;
        private int packetCount = 0, sampleCountInBlock = 0;
		
	/**
	 * nanoTime is converted in place, e.g. 2.5e9 ns becomes 2.5 s; this works because
	 * countDroppedPackets reloads it with raw nanoseconds for every frame.
	 */
	private void emitSample() {
            // zabiljezi broj paketa i pojavljivanje paketa
            packetCount++; 
            
            // pretvori nanosekunde u sekunde i zabiljezi broj uzorka
            nanoTime = nanoTime/1000000000d;
            sampleCountInBlock++;

            // The regression gets the running packet count, the frame count and the time in
            // seconds.
            LinearRegression.instance().sampleFreq(packetCount, sampleCountInBlock, nanoTime);                                           
            ReceiveThreadUtils.saveBlock();
            DeviceBufferAccessor.getDefault().putData(ReceiveThreadUtils.currentBlock, timestampMillis, (float)nanoTime, packetCount, device.getBuffer());
            DeviceAccessor.getDefault().dataReceived(device, ReceiveThreadUtils.currentBlock, packetCount);
	}
        
        
        /**
         * Repeats hand over the current block and the nanoTime in seconds, as emitSample does, but
         * they do not call saveBlock.
         */
        private void emitRepeatedSample() {
            // Only packetCount advances here; sampleCountInBlock and the regression see real
            // frames only.
            packetCount++; 
     
            DeviceBufferAccessor.getDefault().putData(ReceiveThreadUtils.currentBlock, timestampMillis, (float)(nanoTime/1000000000d), packetCount, device.getBuffer());
            DeviceAccessor.getDefault().dataReceived(device, ReceiveThreadUtils.currentBlock, packetCount);
	}
		
	/**
	 * Byte 73 serves as the impedance frame index; 255 closes a cycle, and any other value is
	 * checked for gaps.
	 */
	private void updateImpedance() {
			final int impedanceValue = ReceiveThreadUtils.currentBlock[73] & 255;
			if (impedanceValue == 255) {
				// zadnji impedance frame, izracunaj impedancu
				if (impedanceCheckPending) {
					impedanceCheckPending = false;
					// "false start" impedance calculation, reset buffers
					for (DeviceChannel channel : DeviceChannel.values()) {
						DeviceBufferAccessor.getDefault().getImpedanceBufferForChannel(channel, device.getBuffer()).reset();
					}
				} else {
					lastImpedanceValue = 0;
					
					for (DeviceChannel channel : DeviceChannel.values()) {
						final DeviceChannelBuffer dcb = DeviceBufferAccessor.getDefault().getImpedanceBufferForChannel(channel, device.getBuffer());
						float[] input =dcb.getData();

						// prazan buffer za imaginarni dio
						float[] buffer = ReceiveThreadUtils.getFftBuffer();
					
						// fft
						FFT.fft(input, buffer, true);

						// sqrt(b[i].re^2 + b[i].im^2)
						for (int i=0; i<input.length; i++) {
							// Each bin becomes its magnitude from the real part left in input and
							// the imaginary part written to buffer.
							input[i] = (float)Math.sqrt(input[i] * input[i] + buffer[i] * buffer[i]);
						}
						
						// maximum
						double max = Double.MIN_VALUE;
						
						// trazi maksimum oko cetvrtine spektra
						for (int i=input.length / 4 - input.length / 20,e=input.length / 4 + input.length / 20; i<e; i++){
							// For a 256-sample buffer the window is bins 52 to 75.
							if (input[i] > max) {
								max = input[i];
							}
						}
						

						// amplituda
						final float amplitude = (float)max / 8f * 1000f / 6f;

						// impedanca = sqrt(amplituda^2) - 4700
						double impedance = Math.sqrt(amplitude * amplitude) - 4700d;

						// pomak za 1
                                                impedance = plusOne(impedance);

						// Example: a peak of 480 gives 480 / 8 * 1000 / 6 = 10000, minus 4700 is
						// 5300, plus one is 5301, stored as 5.301.
						ReceiveThreadUtils.channelImpedances[channel.ordinal()] = impedance / 1000;

						// reset buffer
						dcb.reset();
					}
					
					// event
					DeviceAccessor.getDefault().impedanceCalculated(device, ReceiveThreadUtils.channelImpedances);
				}
			} else {
				// Example: 3 followed by 5 marks the cycle incomplete, so its 255 frame only
				// clears the buffers.
				if (impedanceValue - lastImpedanceValue > 1) {
					// propustili smo vise uzoraka, ignoriraj sljedeci
					impedanceCheckPending = true;
				}
				lastImpedanceValue = impedanceValue;
			}

	}
        
        /**
         * Adds exactly 1 to the value it is given.
         */
        private double plusOne(double impedance) {
            return impedance + 1;
        }
		
}
