import javax.sound.sampled.*;
public class Mx { public static void main(String[] a) throws Exception { for (Mixer.Info i : AudioSystem.getMixerInfo()) System.out.println(i); 
 javax.sound.midi.Sequencer s = javax.sound.midi.MidiSystem.getSequencer(); s.open(); System.out.println("seq ok"); } }
