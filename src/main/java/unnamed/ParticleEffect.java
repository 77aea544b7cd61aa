/*
 * A game object that plays one short visual effect as a set of particles. The constructor fills
 * the particle list according to effectIndex. Each tick advances every particle, and the effect
 * removes itself from GameData.activeObjects once no particle's advance returns true. Positions
 * and speeds are fixed point with 8 fractional bits.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ParticleEffect extends GameObject
{
	/**
	 * Filled only by the constructor and never shrunk; the effect ends as a whole.
	 */
	private Vector particles;
	
	public ParticleEffect( byte effectIndex, Projection projection, int mapPosX, int mapPosY, int x, int y )
	{
		int offsetY;
		int color;
		int colorComp;
		Image[] frameTable;
		init( (byte)6, effectIndex, projection, mapPosX, mapPosY );
		// Pixel coordinates become fixed point, so x = 10 gives 2560.
		pixelX = x << 8;
		pixelY = y << 8;
		switch ( effectIndex )
		{
			case 0:
			case 3:
				particles = new Vector( 8 );
				for ( int i = 0; i < 8; i++ )
				{
					colorComp = GameData.random( 68 );
					// colorComp 0..67 plus 0x44 per channel gives greys from 0x444444 to 0x878787;
					// colorComp 16, for example, gives 0x545454.
					color = ( colorComp << 16 ) + ( colorComp << 8 ) + colorComp + 0x444444;
					// Speed is -80..79 on each axis and life is 200..299.
					particles.addElement( new Particle( pixelX, pixelY, ( GameData.random( 160 ) - 80 ) << 8, ( GameData.random( 160 ) - 80 ) << 8, 200 + GameData.random( 100 ), color, 2 ) );
				}
				return;

			case 1:
				particles = new Vector( 1 );
				particles.addElement( new Particle( pixelX, pixelY, 0, 0, 100, GameData.sparkColor ) );
				return;

			case 2:
				particles = new Vector( 1 );
				colorComp = GameData.random( 34 );
				// A dark gray with each channel 0..33.
				color = ( colorComp << 16 ) + ( colorComp << 8 ) + colorComp;
				particles.addElement( new Particle( pixelX, pixelY, 0, 0, 10000, color, 2 ) );
				return;

			case 6:
				particles = new Vector( 1 );
				// Lifts the flame 12 pixels plus half the width of image frameIndices[2][0][0].
				// For example, width 20 moves it 22 pixels up, which is 5632 in fixed point.
				offsetY = pixelY + ( ( -12 - ( ( GameData.images[ frameIndices[ 2 ][ 0 ][ 0 ] ].getWidth() >> 1 ) ) ) << 8 );
				particles.addElement( new Particle( pixelX, offsetY, 0, 0, 400, GameData.flameImage ) );
				return;

			case 7:
				particles = new Vector( 13 );
				particles.addElement( new Particle( pixelX, pixelY, 0, 0, 300 + GameData.random( 200 ), GameData.sparkleImage ) );
				for ( int i = 0; i < 12; i++ )
				{
					// Red and green stay full while blue is 0x80..0xFF.
					color = 0xFFFF80 + GameData.random( 128 );
					particles.addElement( new Particle( pixelX, pixelY, ( GameData.random( 240 ) - 120 ) << 8, ( GameData.random( 240 ) - 120 ) << 8, 500 + GameData.random( 500 ), color, ( GameData.random( 3 ) + 2 ) ) );
				}
				return;

			case 8:
				particles = new Vector( 1 );
				particles.addElement( new Particle( pixelX, pixelY, 0, 0, 1500 + GameData.random( 1500 ), GameData.puffImage, 300 ) );
				return;

			case 9:
				particles = new Vector( 1 );
				particles.addElement( new Particle( pixelX, pixelY, 0, 0, 200, GameData.glowImage ) );
				return;

			case 4:
			case 5:
				// Capacity 21 = 16 dots + 5 image particles.
				particles = new Vector( 21 );
				for ( int i = 0; i < 16; i++ )
				{
					if ( effectIndex == 4 )
					{
						// Effect 4 uses greys from black to 0x434343, and effect 5 uses greens
						// with channel 0x80..0xFF.
						colorComp = GameData.random( 68 );
						color = ( colorComp << 16 ) + ( colorComp << 8 ) + colorComp;
					}
					else
					{
						colorComp = ( GameData.random( 128 ) << 8 );
						color = 0x008000 + colorComp;
					}
					particles.addElement( new Particle( pixelX, pixelY, ( GameData.random( 160 ) - 80 ) << 8, ( GameData.random( 160 ) - 80 ) << 8, 300 + GameData.random( 300 ), color, GameData.random( 3 ) + 2 ) );
				}
				frameTable = effectIndex == 4 ? GameData.debrisFrames : GameData.fireFrames;
				// This is half of tileSize in fixed point. The four image particles below are
				// each pulled in by a random amount from one corner of a square that reaches this
				// far around the centre.
				colorComp = Projection.tileSize << 7;
				// With tileSize 16, colorComp is 2048 (8 pixels), so this x falls between pixelX -
				// 2048 and pixelX - 1.
				particles.addElement( new Particle( pixelX - colorComp + GameData.random( colorComp ), pixelY - colorComp + GameData.random( colorComp ), 0, 0, 500 + GameData.random( 500 ), frameTable ) );
				particles.addElement( new Particle( pixelX - colorComp + GameData.random( colorComp ), pixelY + colorComp - GameData.random( colorComp ), 0, 0, 500 + GameData.random( 500 ), frameTable ) );
				particles.addElement( new Particle( pixelX + colorComp - GameData.random( colorComp ), pixelY - colorComp + GameData.random( colorComp ), 0, 0, 500 + GameData.random( 500 ), frameTable ) );
				particles.addElement( new Particle( pixelX + colorComp - GameData.random( colorComp ), pixelY + colorComp - GameData.random( colorComp ), 0, 0, 500 + GameData.random( 500 ), frameTable ) );
				// The fifth image particle sits at the centre.
				particles.addElement( new Particle( pixelX, pixelY, 0, 0, 500 + GameData.random( 500 ), frameTable ) );
				return;

			case 10:
			case 11:
				particles = new Vector( 16 );
				for ( int i = 0; i < 16; i++ )
				{
					// Red is full, green is 0x80..0xFF and blue is 0, giving orange to yellow.
					color = 0xFF8000 + ( GameData.random( 128 ) << 8 );
					// Index 11 sprays left and index 10 sprays right. Vertical speed is -80..-1,
					// so every spark starts upward. Gravity is applied to these sparks in
					// tick().
					particles.addElement( new Particle( pixelX, pixelY, ( effectIndex == 11 ? -1 : 1 ) * ( 80 + GameData.random( 80 ) ) << 8, ( GameData.random( 80 ) - 80 ) << 8, 200 + GameData.random( 200 ), color, 1 + GameData.random( 2 ) ) );
				}
				return;

			case 12:
				particles = new Vector( 1 );
				// Rises at -6144, which is 24 pixels in fixed point.
				particles.addElement( new Particle( pixelX, pixelY, 0, -6144, 1000, GameData.fireballImage, 250 ) );
				break;

			default:
				break;
		}
	}
	
	/**
	 * The effect stays active as long as any particle reports it is still running.
	 */
	public final void tick( int time )
	{
		boolean remainingParticles = false;
		for ( int i = 0; i < particles.size(); i++ )
		{
			// Gravity runs before advance, so this step already uses the changed speed.
			if ( subtype == 10 || subtype == 11 )
			{
				( (Particle)particles.elementAt( i ) ).applyGravity( time );
			}
			// Boolean |= does not short-circuit, so every particle advances even after one has
			// reported true.
			remainingParticles |= ( (Particle)particles.elementAt( i ) ).advance( time );
		}
		if ( !remainingParticles )
		{
			GameData.removeObject( GameData.activeObjects, this );
		}
	}
	
	/**
	 * Draws in insertion order, so later particles paint over earlier ones.
	 */
	public final void render( Graphics graphics, int renderX, int renderY )
	{
		for ( int i = 0; i < particles.size(); i++ )
		{
			( (Particle)particles.elementAt( i ) ).draw( graphics, renderX, renderY );
		}
	}
}
